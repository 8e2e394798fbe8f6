/*
 * Shows one editable photo entry per person in the UserContext argument, skipping REL_ID accounts,
 * and lets the user take, pick, crop or delete each entry's photo before saving. A photo edit runs
 * in this order: the options dialog records the target entry in editingPreferences; the camera or
 * image chooser fills temporaryPhotoFile; the crop activity returns a bitmap; applyPhoto writes
 * that bitmap into the target entry. If the crop intent cannot be launched, the uncropped source
 * is decoded instead. Both editingPreferences and temporaryPhotoFile survive recreation through
 * saved state. The loading dialog shown when a launch starts is hidden at the end of every result
 * path. Saving sends the eligible entries through PreferencesSaver, then broadcasts an update and
 * finishes the activity.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customobjects.CropSource;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Fragment that displays the screen for a user to modify their personal photo(s).
 */
public class PersonalizeFragment extends Fragment implements IComponentFragment, FileUtil.FileChooserTypeSelectionListener {

    /**
     * One entry per listed person, built only in onCreate and only for an authenticated user. List
     * order is the adapter position order and the index that saved state stores.
     */
    private final ArrayList<PersonalPreferences> personalPreferences = new ArrayList<>();

    /**
     * Set only when the attaching context implements IComponentHost. When it is null, the title
     * and the host-routed dialogs are silently skipped.
     */
    private IComponentHost componentHost;
    private RecyclerView recyclerView;
    /**
     * Entry whose photo is being changed. It is set when the options dialog opens and read when
     * the camera, chooser or crop result arrives. Those results can arrive after recreation, so it
     * is saved by list index.
     */
    private PersonalPreferences editingPreferences;
    /**
     * Limits the disclaimer to once per fragment instance. It is not written to saved state, so a
     * recreated fragment can show it again.
     */
    private boolean disclaimerShown;

    /**
     * Image written by the camera or copied from the chosen URI, and the input to the crop step.
     * It is parcelled into saved state so a crop can still start after recreation.
     */
    protected StoredFile temporaryPhotoFile;

    /**
     * Launchers are registered as field initializers so registration happens before the fragment
     * starts, as the Activity Result API requires. A chooser result is routed to
     * handleImageChooserResult.
     */
    ActivityResultLauncher imageChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleImageChooserResult(result)
    );

    /**
     * The camera writes straight into temporaryPhotoFile, so this result only signals success or
     * cancel.
     */
    ActivityResultLauncher cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleCameraResult(result)
    );

    /**
     * Crop results can carry the bitmap in the "data" extra or as a URI; handleCropResult accepts
     * either.
     */
    ActivityResultLauncher cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleCropResult(result)
    );

    /**
     * Stores the UserContext under the "userContext" key, which getUserContextArgument reads back.
     */
    public static PersonalizeFragment newInstance(UserContext userContext) {
        PersonalizeFragment fragment = new PersonalizeFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager so the column count follows the new orientation.
        updateLayoutManager(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Don't create any UI when the user is not authenticated
        if (!WPUser.getCurrentUserOrNew().isFullyAuthenticated()) {
            // Returning here leaves personalPreferences empty and adds no options menu, so the
            // list shows no rows.
            return;
        }

        setHasOptionsMenu(true);

        UserContext userContext = getUserContextArgument();
        if (userContext != null && userContext.getPersonList() != null) {
            for (IPEPerson person : userContext.getPersonList()) {
                // Every person except REL_ID accounts gets an entry, in the order given by the
                // person list.
                if (!Objects.equals(person.getAccountIdType(), IAuthenticationComponentAPI.IDType.REL_ID)) {
                    PersonalPreferences preferences = new PersonalPreferences(getContext(), person);
                    personalPreferences.add(preferences);
                }
            }
        }

        // Must run after the list is built, because the saved index is resolved against
        // personalPreferences.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        saveState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back, returning true, when anything is eligible to save and asks the user
        // first. Returning false lets the host handle back normally.
        if (hasPreferencesToSave()) {
            showUnsavedChangesDialog();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onHostShown() {
        // no op
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.wp_menu_personalize_save) {
            // Saves the same eligible subset that enables this menu item.
            savePreferences(getEligiblePreferences());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Save is enabled only while at least one entry is eligible. onPreferencesChanged
        // invalidates the menu, so this check re-runs after each edit.
        menu.findItem(R.id.wp_menu_personalize_save).setEnabled(hasPreferencesToSave());

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        UiUtil.applyThemeToMenu(getContext(), menu, currentTheme);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onUserChoseType(FileChooserType type) {
        // Only the two image types start work; any other type is ignored.
        switch (type) {
            case ImageTaker:
                onTakePhotoSelected();
                break;
            case ImageChooser:
                launchImageChooser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        // no op
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to FileUtil only when a user context argument is
        // present.
        if (getUserContextArgument() != null) {
            FileUtil.onFragmentPermissionResult(requestCode, permissions, grantResults, this, getUserContextArgument());
        }
    }

    private void handleCameraResult(ActivityResult result) {
        // On OK the photo is already in temporaryPhotoFile, so it goes straight to cropping. A
        // cancel or failure just ends the loading shown by launchCamera.
        if (result.getResultCode() == Activity.RESULT_OK) {
            cropTemporaryPhoto();
        } else {
            hideLoading();
        }
    }

    private void handleImageChooserResult(ActivityResult result) {
        Context context = getContext();
        // Cancel or a detached fragment ends the flow and clears the loading shown by
        // launchImageChooser.
        if (result.getResultCode() != Activity.RESULT_OK || context == null) {
            hideLoading();
            return;
        }

        // The picked content URI is the result intent's data. A missing intent or missing data
        // gives an empty Optional.
        Optional<Uri> cachedFileUri = Optional.ofNullable(result.getData())
                .map(Intent::getData);
        if (result.getResultCode() == Activity.RESULT_OK && cachedFileUri.isPresent()) {
            // Copies the picked content into a temporary external file. A null return means no
            // file, so control falls through to hideLoading.
            temporaryPhotoFile = StoredFile.createFromUri(context, FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, cachedFileUri.get());
            if (temporaryPhotoFile != null) {
                cropTemporaryPhoto();
                return;
            }
        }
        hideLoading();
    }

    private void handleCropResult(ActivityResult result) {
        Context context = getContext();
        // Cancel or detach stops here; editingPreferences keeps its current photo.
        if (result.getResultCode() != Activity.RESULT_OK || context == null) {
            hideLoading();
            return;
        }

        // The bitmap in the "data" extra takes priority; the returned URI is decoded only when
        // that extra is absent. If both fail, bitmap is null and applyPhoto only hides loading.
        Optional<Bitmap> bundleBitmap = getBitmapFromResult(result);
        Uri croppedUri = Optional.ofNullable(result.getData())
                .map(Intent::getData)
                .orElse(null);
        Bitmap bitmap = bundleBitmap.orElseGet(() -> decodeBitmapOrNull(context, croppedUri));
        applyPhoto(context, bitmap);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Defaults to NO_POSITION (-1) when nothing was saved. The bounds check drops a stale
        // index, e.g. a saved 2 with only two entries leaves editingPreferences null.
        int photoingPreferencesIndex = savedInstanceState.getInt(PhotoingPreferencesIndexKey, RecyclerView.NO_POSITION);
        if (photoingPreferencesIndex >= 0 && photoingPreferencesIndex < personalPreferences.size()) {
            editingPreferences = personalPreferences.get(photoingPreferencesIndex);
        }

        temporaryPhotoFile = savedInstanceState.getParcelable(TemporaryPhotoFileKey);
    }

    private void saveState(Bundle outState) {
        if (editingPreferences != null) {
            // Stored as a list index because the entry object itself is rebuilt in onCreate after
            // recreation.
            outState.putInt(PhotoingPreferencesIndexKey, personalPreferences.indexOf(editingPreferences));
        }

        if (temporaryPhotoFile != null) {
            outState.putParcelable(TemporaryPhotoFileKey, temporaryPhotoFile);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title, background and list are set up only after inflation, because each needs the
        // view or a live host.
        View view = inflater.inflate(R.layout.wp_personalize_fragment, container, false);
        recyclerView = view.findViewById(R.id.wp_recycler_view);
        setTitle();
        applyThemeBackground(view);
        setupRecyclerView();
        return view;
    }

    private void setupRecyclerView() {
        // The adapter reads personalPreferences directly, so rows reflect the list as built in
        // onCreate.
        recyclerView.setAdapter(preferencesAdapter);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

            // Each side gets half the spacing, so two neighbours add up to the full gap: 5dp + 5dp
            // = 10dp horizontally and 10dp + 10dp = 20dp vertically.
            private final int horizontalSpacing = (int) UiUtil.dpToPx(getContext(), 10f);
            private final int verticalSpacing = (int) UiUtil.dpToPx(getContext(), 20f);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = horizontalSpacing / 2;
                outRect.right = horizontalSpacing / 2;
                outRect.top = verticalSpacing / 2;
                outRect.bottom = verticalSpacing / 2;
            }
        };
        recyclerView.addItemDecoration(itemDecoration);
        // Starts with the column count for the current orientation; later rotations go through
        // onConfigurationChanged.
        if (getContext() != null) {
            updateLayoutManager(getContext().getResources().getConfiguration().orientation);
        }
    }

    private void updateLayoutManager(int currentOrientation) {
        //number of columns increase/decrease when orientation change
        int spanCount = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 2;
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(spanCount,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }


    /**
     * Positions are indexes into personalPreferences, and the item count is that list's size.
     */
    private final RecyclerView.Adapter<PreferencesViewHolder> preferencesAdapter = new RecyclerView.Adapter<PreferencesViewHolder>() {
        @NonNull
        @Override
        public PreferencesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.wp_personal_preferences_item, null);
            return new PreferencesViewHolder(getContext(), view);
        }

        @Override
        public void onBindViewHolder(@NonNull PreferencesViewHolder holder, int index) {
            // Skips binding while detached because both the holder and the user context lookup
            // need a Context.
            if (getContext() == null) {
                return;
            }

            PersonalPreferences preferences = personalPreferences.get(index);
            holder.bind(getContext(), preferences, getUserContextArgument());
            // Every row shares the same listener, so row actions are handled by this fragment.
            holder.setListener(preferencesListener);
        }

        @Override
        public int getItemCount() {
            return personalPreferences.size();
        }
    };

    /**
     * Routes row actions: editing opens the photo options dialog, shortcuts opens a deep link for
     * that person, and any change refreshes the Save item.
     */
    private final PersonalPreferencesListener preferencesListener = new PersonalPreferencesListener() {
        @Override
        public void onEditPhoto(PersonalPreferences preferences) {
            if (preferences == null) {
                return;
            }

            showPhotoOptionsDialog(preferences);
        }

        @Override
        public void onChangeShortcuts(PersonalPreferences preferences) {
            if (preferences == null) {
                return;
            }

            IPEPerson person = preferences.getPerson();
            Map<DeepLinkParam, Object> params = new HashMap<>();
            // The deep link carries the person's identifier and asks to switch person context
            // before it runs.
            params.put(DeepLinkParam.WprId, person.getIdentifier());

            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);

            String deepLinkUrl = new WPAPIActivityIdentifier.ChangeShortcuts().deepLinkUrl();
            // Nothing is opened when the activity identifier yields no URL.
            if (deepLinkUrl != null) {
                openDeepLink(getContext(), new DeepLink(deepLinkUrl, params, options));
            }
        }

        @Override
        public void onPreferencesChanged() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    };

    private void openDeepLink(Context context, DeepLink deepLink) {
        WPAPIDeepLinkExecuteResult result = DeepLinkManager.executeDeepLinkObject(context, deepLink);
        // Success is silent. Any other result shows an alert, but only when its error message is
        // non-empty.
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            final String errorMessage = result.getErrorMessage(context);
            if (!TextUtil.isNullOrEmpty(errorMessage)) {
                AlertDialogHelper.showAlert(context, context.getString(R.string.wp_generic_failure_title), errorMessage);
            }
        }
    }

    private void showUnsavedChangesDialog() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final String title = getString(R.string.wp_personalize_unsaved_updates_title);
        final String message = getString(R.string.wp_personalize_unsaved_updates_message);

        // Save reuses the menu's save path. Discard finishes the activity without saving. The
        // dialog appears only when a host is attached.
        final AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(context, getUserContextArgument(), title, message, true);
        dialog.setPositiveButton(getString(R.string.wp_personalize_unsaved_updates_save_button), this::onSaveUnsavedConfirmed);
        dialog.setNegativeButton(getString(R.string.wp_personalize_unsaved_updates_discard_button), this::discardAndFinish);

        if (componentHost != null) {
            componentHost.navigateTo(dialog, NavigationType.ALERT);
        }
    }

    private void setTitle() {
        if (componentHost != null) {
            componentHost.showTitle(getString(R.string.wp_personalize_title));
        }
    }

    private void applyThemeBackground(View view) {
        final Context context = getContext();
        if(context == null) {
            return;
        }

        final OrganizationContext orgContext = getUserContextArgument();
        if(orgContext == null) {
            return;
        }

        final IPEOrganization organization = orgContext.getOrganization();
        if(organization == null) {
            return;
        }

        final IPETheme theme = organization.getTheme();
        if(theme == null) {
            return;
        }

        // Background colour comes from the organization theme. A missing context, argument,
        // organization or theme leaves the layout's default background.
        final int accentColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
        view.setBackgroundColor(accentColor);
    }

    private void discardAndFinish(DialogInterface dialogInterface, int which) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void savePreferences(List<PersonalPreferences> eligiblePreferences) {
        // The saver reports through callbacks: success saves locally and finishes, while failure
        // shows a toast. Both callbacks hide the loading dialog shown just below.
        PreferencesSaver.Batch.save(eligiblePreferences, new PreferencesSaver.SaveCallback() {
            @Override
            public void onSuccess() {
                PersonalizeFragment.this.saveAllAndFinish();
            }

            @Override
            public void onFailure() {
                PersonalizeFragment.this.showSaveFailure();
            }
        });
        LoadingDialog.showLoading(this);
    }

    private void onSaveUnsavedConfirmed(DialogInterface dialogInterface, int which) {
        savePreferences(getEligiblePreferences());
    }

    private void saveAllAndFinish() {
        LoadingDialog.hideLoading(this);

        // Re-reads the eligible entries and calls save on each, then broadcasts the update and
        // closes the activity.
        List<PersonalPreferences> preferences = getEligiblePreferences();
        if (preferences != null) {
            for (PersonalPreferences personalPreference : preferences) {
                personalPreference.save();
            }
        }

        // The broadcast is sent only while a Context is available.
        Optional.ofNullable(getContext())
                .ifPresent(PersonalizeFragment::broadcastPreferencesUpdated);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private boolean hasPreferencesToSave() {
        final List<PersonalPreferences> eligiblePreferences = getEligiblePreferences();
        // A null list means the fragment is detached, which counts as nothing to save.
        if (eligiblePreferences == null) {
            return false;
        }

        return eligiblePreferences.size() > 0;
    }

    @Nullable
    private List<PersonalPreferences> getEligiblePreferences() {
        // Returns null when detached, because eligibility is checked against a Context. Otherwise
        // it returns a new filtered list in original order.
        Context context = getContext();
        if (context == null) {
            return null;
        }

        List<PersonalPreferences> eligiblePreferences = new ArrayList<>();
        for (PersonalPreferences preference : personalPreferences) {
            if (preference.isEligible(context)) {
                eligiblePreferences.add(preference);
            }
        }

        return eligiblePreferences;
    }

    /**
     * Used by the delete option: applies the entry's pending change, redraws its row, refreshes
     * the menu and announces the deletion for accessibility.
     */
    private void savePreference(PersonalPreferences preferences) {
        preferences.applyChanges();
        refreshPreference(preferences);
        Optional.ofNullable(getContext())
                .ifPresent(PersonalizeFragment::announceDeletedPhoto);
    }

    private void showSaveFailure() {
        // The fragment stays open after a failed save, so the user can retry.
        LoadingDialog.hideLoading(this);
        ToastUtil.makeText(getContext(), getString(R.string.wp_personalize_error_failed_save), Toast.LENGTH_LONG).show();
    }

    private void showPhotoOptionsDialog(PersonalPreferences preferences) {
        final Context context = getContext();

        // Without a context or host the dialog cannot be shown, and editingPreferences is left
        // unchanged.
        if (context == null || componentHost == null) {
            return;
        }
        
        final RetainedDialogFragment retainedDialog = RetainedDialogFragment.newInstance();

        // Build title and options
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        retainedDialog.setBuilder(alert);

        alert.setTitle(R.string.wp_personalize_photo_options_alert_title);
        final ArrayList<EditPhotoPromptItem> items = new ArrayList<>();
        // Selecting needs mounted external storage, taking a photo also needs a camera, and delete
        // appears only when a photo is set. Example: storage mounted, no camera, photo set gives
        // [Select, Delete].
        if (DeviceUtil.isExternalStorageMounted()) {
            items.add(EditPhotoPromptItem.SELECT_EXISTING_PHOTO);

            if (DeviceUtil.hasCamera(context)) {
                items.add(EditPhotoPromptItem.TAKE_NEW_PHOTO);
            }
        }

        if (preferences.getPhotoStatus() == PersonalPhotoStatus.PHOTO_SET) {
            items.add(EditPhotoPromptItem.DELETE_PHOTO);
        }

        alert.setNegativeButton(getString(R.string.wp_generic_cancel), null);
        // Recorded before the dialog shows so the later photo results know which entry to update.
        editingPreferences = preferences;
        // Labels are mapped in items order, so the tapped index `which` maps back to the same
        // items entry.
        alert.setItems(items.stream().map((item) -> getPhotoOptionLabel(context, item)).toArray(PersonalizeFragment::newCharSequenceArray),
                (dialog, which) -> onPhotoOptionSelected(items, dialog, which));

        componentHost.navigateTo(retainedDialog, NavigationType.ALERT);
    }

    private static CharSequence[] newCharSequenceArray(int size) {
        return new CharSequence[size];
    }

    private static String getPhotoOptionLabel(Context context, EditPhotoPromptItem promptItem) {
        return promptItem.getString(context);
    }

    private void onPhotoOptionSelected(ArrayList<EditPhotoPromptItem> items, DialogInterface dialog, int which) {
        // `which` indexes into the items list built for this dialog, not into the enum order.
        switch (items.get(which)) {
            case TAKE_NEW_PHOTO:
                // Both photo choices go through FileUtil.showChooserForFragment with a single
                // type, not a direct launch.
                FileUtil.showChooserForFragment(this, Collections.singleton(FileChooserType.ImageTaker));
                break;
            case SELECT_EXISTING_PHOTO:
                FileUtil.showChooserForFragment(this, Collections.singleton(FileChooserType.ImageChooser));
                break;
            case DELETE_PHOTO:
                // Delete acts on the entry remembered when the dialog opened.
                savePreference(editingPreferences);
                break;
        }
    }

    private void applyPhotoToPreferences(PersonalPreferences selectedPreferences, @Nullable Bitmap bitmap) {
        // A null bitmap is passed through as given; applyPhoto only calls this with a non-null
        // one.
        selectedPreferences.setPhoto(bitmap);
        refreshPreference(selectedPreferences);
    }

    private static void announceDeletedPhoto(Context context) {
        AccessibilityUtil.announceForAccessibility(context, R.string.wp_personalize_delete_photo_accessibility_text);
    }

    private void launchImageChooser() {
        // This loading dialog is hidden by whichever result path ends the flow.
        LoadingDialog.showLoading(this);
        imageChooserLauncher.launch(
                FileUtil.createImageChooserIntent(new String[0])
        );
    }

    private void onTakePhotoSelected() {
        Optional.ofNullable(getContext())
                .ifPresent(this::launchCamera);
    }

    private void launchCamera(Context context) {
        LoadingDialog.showLoading(this);
        // A fresh temporary jpg is created for each capture. If it is not available, a toast is
        // shown and the camera never launches.
        temporaryPhotoFile = new StoredFile(context, FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, "jpg");
        if (!temporaryPhotoFile.isAvailable()) {
            hideLoading();
            ToastUtil.makeText(context, getString(R.string.wp_generic_toast_extstoragenotavailable), Toast.LENGTH_LONG).show();
            return;
        }

        // The file is exposed through a FileProvider content URI so the camera app can write into
        // it.
        Intent cameraIntent = FileUtil.createImageCaptureIntent(androidx.core.content.FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), temporaryPhotoFile.getFile()));
        cameraLauncher.launch(cameraIntent);
    }

    private void cropTemporaryPhoto() {
        Optional.ofNullable(getContext())
                .ifPresent(this::startPhotoCrop);
    }

    private void startPhotoCrop(Context context) {
        // Crops the temporary file as an image attachment.
        CropSource cropSource = new CropSource(context, temporaryPhotoFile);
        cropSource.setAttachmentType(Attachment.AttachmentType.IMAGE);

        AccessibilityUtil.announceForAccessibility(context, R.string.wp_personalize_crop_photo_accessibility_text);

        try {
            // Requests a 1024 by 1024 crop output.
            Intent cropActivity = IntentFactory.createCropIntent(context,
                    cropSource,
                    1024,
                    1024,
                    null,
                    true);
            cropLauncher.launch(cropActivity);
        } catch (Exception e) {
            e.printStackTrace();
            fallbackToDecodedPhoto(context, cropSource.getUri(context));
        }
    }

    private void fallbackToDecodedPhoto(Context context, Uri cropSourceUri) {
        Optional<Bitmap> bitmapOptional = decodeBitmapFromUri(context, cropSourceUri);
        // A failed decode passes null, so applyPhoto only hides loading.
        applyPhoto(context, bitmapOptional.orElse(null));
    }

    private static Optional<Bitmap> decodeBitmapFromUri(Context context, Uri uri) {
        // A null URI or any decode exception returns empty rather than throwing.
        if (uri == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri),
                    (decoder, info, source) -> {
                        // Forces a software-backed bitmap instead of a hardware one.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static Bitmap decodeBitmapOrNull(Context context, Uri uri) {
        return decodeBitmapFromUri(context, uri).orElse(null);
    }

    private static Optional<Bitmap> getBitmapFromResult(ActivityResult result) {
        // Empty when the result has no intent, no extras, or no Bitmap under "data", because map
        // turns a null into empty.
        return Optional.ofNullable(result.getData())
                .map(Intent::getExtras)
                .map(PersonalizeFragment::getBitmapFromBundle);
    }

    private static Bitmap getBitmapFromBundle(Bundle extras) {
        return BundleCompat.getParcelable(extras, "data", Bitmap.class);
    }

    private void applyPhoto(Context context, @Nullable Bitmap bitmap) {
        // A null bitmap leaves the entry and disclaimer untouched. Loading is hidden in every
        // case.
        if (bitmap != null) {
            showPhotoDisclaimer(context);
            applyPhotoToPreferences(editingPreferences, bitmap);
        }
        hideLoading();
    }

    private void showPhotoDisclaimer(Context context) {
        // Shown at most once; a blank custom string means no disclaimer and leaves the flag false.
        if (disclaimerShown) {
            return;
        }

        String disclaimer = CustomStrings.getString(context, CustomStrings.StringType.PERSONALIZE_PHOTO_DISCLAIMER);
        if (StringUtils.isNullOrEmpty(disclaimer)) {
            return;
        }

        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(
                context,
                ContextProvider.getCurrentTheme(),
                null,
                disclaimer,
                true
        );
        dialog.setOkButton(context, null);
        // Shown through the child fragment manager, not through the component host.
        dialog.show(getChildFragmentManager(), null);
        disclaimerShown = true;
    }

    private void hideLoading() {
        LoadingDialog.hideLoading(this);
    }

    private void refreshPreference(PersonalPreferences personalPreferences) {
        // Looks up the entry's position by equality in the list, then redraws that row and
        // refreshes the Save item.
        int index = PersonalizeFragment.this.personalPreferences.indexOf(personalPreferences);
        preferencesAdapter.notifyItemChanged(index);
        preferencesListener.onPreferencesChanged();
    }

    private static void broadcastPreferencesUpdated(Context context) {
        // Broadcasts that personal preferences changed, so listeners elsewhere can refresh.
        BroadcastManager.sendBroadcastAction(context,
                "com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED");
    }

    @Nullable
    private UserContext getUserContextArgument() {
        // Returns null when there are no arguments or no "userContext" key.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }

        return null;
    }

    /**
     * Photo options the dialog can offer, each with its label string resource.
     */
    private enum EditPhotoPromptItem {
        TAKE_NEW_PHOTO(R.string.wp_personalize_take_photo_button),
        SELECT_EXISTING_PHOTO(R.string.wp_personalize_select_photo_button),
        DELETE_PHOTO(R.string.wp_personalize_delete_photo_button);

        final int stringResource;

        EditPhotoPromptItem(int stringResource) {
            this.stringResource = stringResource;
        }

        public String getString(Context context) {
            return context.getString(stringResource);
        }
    }

    /**
     * Saved-state keys for the edited entry's list index and the temporary photo file.
     */
    private static final String PhotoingPreferencesIndexKey = "personalPreferencesIndexUndergoingPhotoUpdate";
    private static final String TemporaryPhotoFileKey = "temporaryPhotoFile";

}
