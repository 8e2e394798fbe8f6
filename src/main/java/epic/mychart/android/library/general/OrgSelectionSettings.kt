package epic.mychart.android.library.general

/**
 * Settings store of the organization selection screen, held by OrgSelectionActivity's companion.
 * No caller reads a setting from it yet.
 */
class OrgSelectionSettings
