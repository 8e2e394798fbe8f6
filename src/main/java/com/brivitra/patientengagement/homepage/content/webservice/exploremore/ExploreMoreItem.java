/*
 * One entry in an explore-more group, read from JSON by Gson, that serves both as a pager item and
 * as a source of action buttons. Only the primary URI and its text become an action; the secondary
 * and tertiary action getters return null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.exploremore;

import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.viewholders.viewpager.PagerFeedCell;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ExploreMoreItem implements FeedActionButtonsControl.ActionButtons, PagerFeedCell.PagerItem {

    @SerializedName("ActionAuditExtras")
    private Map<String, String> _actionAuditExtras;

    @SerializedName("BodyDisplayText")
    private String _bodyDisplayText;

    @SerializedName("EncryptedLppId")
    private String _encryptedLppId;

    @SerializedName("EncryptedCctId")
    private String _encryptedCctId;

    @SerializedName("IconKey")
    private String _iconKey;

    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;

    /**
     * Protected, so subclasses and classes in this package can read the URI pairs directly.
     */
    @SerializedName("PrimaryUriDisplayText")
    protected String _primaryUriDisplayText;

    @SerializedName("PrimaryUri")
    protected String _primaryUri;

    @SerializedName("SecondaryUriDisplayText")
    protected String _secondaryUriDisplayText;

    @SerializedName("SecondaryUri")
    protected String _secondaryUri;

    public String getBodyDisplayText() {
        return _bodyDisplayText;
    }

    public String getEncryptedCctId() {
        return _encryptedCctId;
    }

    public String getIconKey() {
        return _iconKey;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    @Override
    public Action getPrimaryAction() {
        // A new Action is built on each call, always typed REDIRECT. The three-argument
        // constructor leaves its id and icon key null, and null URI fields pass straight through.
        return new Action(_primaryUri, _primaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getSecondaryAction() {
        return null;
    }

    @Override
    public Action getTertiaryAction() {
        return null;
    }
}
