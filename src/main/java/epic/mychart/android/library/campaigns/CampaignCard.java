package epic.mychart.android.library.campaigns;

/**
 * A care campaign shown to the patient: the campaign and the scheduling workflow its encounters
 * are scheduled through.
 */
public class CampaignCard {

    private final String campaignId;
    private final SchedulingSettings schedulingSettings;

    public CampaignCard(String campaignId, SchedulingSettings schedulingSettings) {
        this.campaignId = campaignId;
        this.schedulingSettings = schedulingSettings;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public SchedulingSettings getSchedulingSettings() {
        return schedulingSettings;
    }

    /**
     * The scheduling workflow of a campaign and the reason for visit it preselects.
     */
    public static class SchedulingSettings {

        private final String workflowId;
        private final String rfvId;

        public SchedulingSettings(String workflowId, String rfvId) {
            this.workflowId = workflowId;
            this.rfvId = rfvId;
        }

        public String getWorkflowId() {
            return workflowId;
        }

        public String getRfvId() {
            return rfvId;
        }
    }
}
