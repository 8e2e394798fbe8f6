/*
 * Shows, in a debug tool tip, the public key stored in the Android Keystore under a fixed alias,
 * and lets a button delete that entry. KeypairToolTip builds one KeypairToolTipView per Context.
 * The view's setUp binds its text views and shows the key once. It then re-reads the key on the
 * main looper every 15 ms until onDestroy removes the callback.
 */
package com.brivitra.patientengagement.core.utilities.tooltips

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import java.security.KeyFactory
import java.security.KeyStore
import java.security.spec.X509EncodedKeySpec

class KeypairToolTip : ToolTipManager.ToolTip {
    private var view: ToolTipManager.ToolTipView? = null

    /**
     * Builds the view once per Context and returns the same instance on later calls with that
     * Context. The view of an earlier Context is stopped and taken off its window.
     */
    override fun createView(context: Context): ToolTipManager.ToolTipView {
        if (view == null || view?.context !== context) {
            view?.let {
                it.onDestroy()
                (it.parent as? ViewGroup)?.removeView(it)
            }
            view = KeypairToolTipView(context)
        }
        // Non-null here, since the branch above assigns view whenever it was null.
        return view!!
    }

    class KeypairToolTipView(context: Context?) : ToolTipManager.ToolTipView(context) {
        private var debugStringView: TextView? = null
        private var clearButton: TextView? = null
        /**
         * Created in setUp; until then the runnable's repost and onDestroy's removal do nothing.
         */
        private var handler: Handler? = null

        // Refreshes the shown key every 15 ms until the view is destroyed
        private val refreshRunnable: Runnable = object : Runnable {
            override fun run() {
                refreshKeypairInfo()
                // Reposting itself keeps the loop alive; only removeCallbacks in onDestroy ends
                // it.
                handler?.postDelayed(this, 15)
            }
        }

        init {
            setLayout(R.layout.wp_tool_tip_keypair)
        }

        private fun clearKeypair(keypairToolTipView: KeypairToolTipView, view: View) {
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                // The keystore must be loaded, here with null parameters, before entries can be
                // read or deleted.
                keyStore.load(null)
                // After deletion, the next refresh falls into its catch branch, because
                // getCertificate returns null for a missing alias.
                keyStore.deleteEntry("MyChart_ServerEncryptedKey")
                Toast.makeText(keypairToolTipView.context, "Keypair cleared", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // A failed delete is only logged, and no toast appears.
                e.printStackTrace()
            }
        }

        private fun refreshKeypairInfo() {
            val applicationComponentAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            if (applicationComponentAPI?.isDebugBuild() == false) {
                debugStringView?.text = "Not available"
            }
            try {
                val ks = KeyStore.getInstance("AndroidKeyStore")
                ks.load(null)
                val cert = ks.getCertificate("MyChart_ServerEncryptedKey")
                val keyFactory = KeyFactory.getInstance("RSA")
                val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(cert.publicKey.encoded))
                // The text shown is the key object's toString output, not a PEM-encoded block.
                val pemPublicKey = publicKey.toString()
                debugStringView?.text = pemPublicKey

            } catch (e: Exception) {
                debugStringView?.text = "Error: ${e.message}"
            }
        }


        protected override fun setUp() {
            debugStringView = findViewById(R.id.wp_debug_string)
            // The first read runs at once, so the text is filled before the first 15 ms tick.
            refreshKeypairInfo()
            handler = Handler(Looper.getMainLooper())
            handler!!.postDelayed(refreshRunnable, 15)

            clearButton = findViewById(R.id.wp_debug_clear_button)
            clearButton?.setOnClickListener{view -> clearKeypair(this, view)}
        }

        override fun onDestroy() {
            super.onDestroy()
            // Stops the self-reposting loop, so the destroyed view is no longer refreshed.
            handler?.removeCallbacks(refreshRunnable)
        }

        companion object
    }

    companion object
}
