package epic.mychart.android.library.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;
import epic.mychart.android.library.trackmyhealth.supportclasses.ChartDataBuilder;

import java.util.Date;

/**
 * Shows the graph of a flowsheet row's readings over a period, or a message when there is nothing
 * to draw. The plot itself is a {@link GraphDataView} chosen by the graph type.
 */
public class GraphView extends FrameLayout {

    /**
     * How a row's readings are drawn. The server names a row's graph types by code.
     */
    public enum GraphType {
        LINE("1"),
        BAR("2"),
        POINT("3"),
        /** Insulin delivery rows; not named by the server. */
        INSULIN(null);

        private final String code;

        GraphType(String code) {
            this.code = code;
        }

        /**
         * @return The graph type with the given server code; LINE for an unknown code.
         */
        public static GraphType getEnum(String code) {
            for (GraphType type : values()) {
                if (type.code != null && type.code.equals(code)) {
                    return type;
                }
            }
            return LINE;
        }
    }

    private final TextView emptyMessageView;
    private GraphDataView dataView;
    private boolean hasReadings;
    private boolean tryShowLastReadingLine;
    private int normalHeight = -1;

    public GraphView(@NonNull Context context) {
        this(context, null);
    }

    public GraphView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        emptyMessageView = new TextView(context);
        emptyMessageView.setGravity(Gravity.CENTER);
        emptyMessageView.setVisibility(View.GONE);
        addView(emptyMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Draws the row's readings in the period with the given graph type.
     */
    public void displayGraph(FlowsheetRowWithReadings rowWithReadings, DayWeekMonthYear period, GraphType graphType) {
        if (dataView != null) {
            removeView(dataView);
        }
        Date startDate = period.getStartDate();
        Context context = getContext();
        switch (graphType) {
            case INSULIN:
                dataView = new InsulinGraphView(context,
                        ChartDataBuilder.buildInsulinGraph((FlowsheetInsulinRowWithReadings) rowWithReadings, startDate));
                break;
            case BAR:
                dataView = new BarGraphView(context, ChartDataBuilder.buildGraphData(rowWithReadings, startDate));
                break;
            default:
                dataView = new LineGraphView(context, ChartDataBuilder.buildGraphs(rowWithReadings, startDate),
                        rowWithReadings.getColor(), graphType == GraphType.POINT);
                break;
        }
        dataView.setRange(startDate.getTime(), period.getEndDate().getTime());
        dataView.setShowLastReadingLine(tryShowLastReadingLine);
        addView(dataView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        hasReadings = dataView.hasPoints();
        emptyMessageView.setVisibility(View.GONE);
    }

    /**
     * @return True if the last displayed graph has something to draw.
     */
    public boolean hasReadings() {
        return hasReadings;
    }

    public void showEmptyMessage(String message) {
        emptyMessageView.setText(message);
        emptyMessageView.setVisibility(View.VISIBLE);
    }

    @Nullable
    public GraphDataView getDataView() {
        return dataView;
    }

    /**
     * Makes the graph fill its parent.
     */
    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            normalHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    /**
     * Returns the graph to the height it had before {@link #enterFullScreen()}.
     */
    public void exitFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && normalHeight != -1) {
            params.height = normalHeight;
            normalHeight = -1;
            setLayoutParams(params);
        }
    }

    /**
     * Whether to mark the newest reading with a line across the graph.
     */
    public void setTryShowLastReadingLine(boolean tryShowLastReadingLine) {
        this.tryShowLastReadingLine = tryShowLastReadingLine;
        if (dataView != null) {
            dataView.setShowLastReadingLine(tryShowLastReadingLine);
        }
    }
}
