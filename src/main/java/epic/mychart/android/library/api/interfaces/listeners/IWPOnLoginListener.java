package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The host screen a library login (passcode or biometric) runs on, and where its result is delivered.
 */
public interface IWPOnLoginListener {
    Context getContext();

    @Nullable
    Fragment getFragment();

    FragmentActivity getFragmentActivity();

    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data, @Nullable Object extra);
}
