package epic.mychart.android.library.telemedicine;

/**
 * Whether the provider of a video visit has joined it yet.
 */
public class GetProviderStatusResponse {
    private final boolean providerReady;

    public GetProviderStatusResponse(boolean providerReady) {
        this.providerReady = providerReady;
    }

    public boolean isProviderReady() {
        return providerReady;
    }
}
