package epic.mychart.testresults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.R;

/**
 * This FrameLayout represents a section in the test detail headers view.  As an example, a section as a title and the list of values would make up one section.
 *
 */
public class TestDetailSectionView extends FrameLayout
{
    // Private Properties
    private String title;
    private View contents;

    /**
     * Constructor.
     *
     * @param context The current context
     */
    public TestDetailSectionView(Context context)
    {
        super(context);

        // setupLayout must run before setTitle or setContents, because they look up views that
        // exist only after inflation.
        setupLayout();
    }

    /**
     * Constructor.  Will initialize the title.
     *
     * @param context The current context.
     * @param newTitle The title to initialize for this section.
     */
    public TestDetailSectionView(Context context, String newTitle)
    {
        super(context);
        
        setupLayout();

        setTitle(newTitle);
    }
    
    /**
     * Constructor.  Will initialize the title and the contents view.
     * @param context The current context.
     * @param newTitle The title to initialize for this section.
     * @param newContents The contents view to initialize for this section.
     */
    public TestDetailSectionView(Context context, String newTitle, View newContents)
    {
        super(context);
        
        setupLayout();

        setTitle(newTitle);
        setContents(newContents);
    }
    
    /**
     * Adds the given view to the return content's view.
     * @param childView The child view to be added.
     */
    public void addViewToContents(View childView)
    {
    	// This local shadows the contents field. Children go into the inflated container, not into
    	// the field's view.
    	ViewGroup contents = (ViewGroup)findViewById(R.id.TestDetailSection_Contents);
    	contents.addView(childView);
    }
    
    /**
     * Gets the title of this section.
     * @return The title of this section.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Sets the title of this section.
     * @param newTitle The new title of this section.
     */
    public void setTitle(String newTitle)
    {
        title = newTitle;

        TextView titleTextView = (TextView)findViewById(R.id.TestDetailSection_Title);
        titleTextView.setText(title);
    }
    
    /**
     * Gets the contents view of this section.
     * @return The contents view of this section.
     */
    public View getContents()
    {
        return contents;
    }
    
    /**
     * Sets the contents view of this section.
     * @param newContents The new contents view of this section.
     */
    public void setContents(View newContents)
    {
    	contents = newContents;
    	
    	// Each call adds another child without removing earlier ones; the field keeps only the
    	// latest view.
    	addViewToContents(contents);
    }
    
    /**
     * Hides this section's separator line.
     */
    public void setIsFirst() {
    	View separator = findViewById(R.id.TestDetailSection_Separator);
    	// GONE also removes the separator's space from the layout, not just its drawing.
    	separator.setVisibility(GONE);
    }
    
    /**
     * Sets up the basic layout for this section.
     */
    private void setupLayout()
    {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	// attachToRoot is true, so the inflated views become direct children of this frame.
    	inflater.inflate(R.layout.testdetailsection, this, true);
    }
}
