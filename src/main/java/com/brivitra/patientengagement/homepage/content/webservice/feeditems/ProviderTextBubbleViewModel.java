/*
 * Carries the values a provider text bubble is drawn from. They are set once through the
 * constructors and then only read through getters, because no method changes a field afterwards.
 * The short constructor forwards to the full one, so both leave every field assigned.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Model to render the view for the provider text bubble.
 */
public class ProviderTextBubbleViewModel {

    private String _messagePreview;
    private boolean _hasNoPreview;
    private String _personName;
    private IProviderImageDataSource _personImage;
    private int _tabColor;
    private boolean _isSenderMyChartUser;
    private PatientContext _patientContext;
    private String _dateSentDisplayText;
    private String _senderWprId;
    private String _personNameWithoutAdjustment;
    private IImageDataSource _nextBubbleIcon;
    private boolean _isWarningStyle;

    /**
     * Delegates to the full constructor with personName reused as the unadjusted name, no
     * next-bubble icon and the warning style off. For bubbles built this way,
     * getPersonNameWithoutAdjustment equals getPersonName and getNextBubbleIcon returns null.
     */
    public ProviderTextBubbleViewModel(String messagePreview, boolean hasNoPreview, String personName, IProviderImageDataSource personImage, int tabColor, String dateSentDisplayText, boolean isSenderMyChartUser, String senderWprId, PatientContext patientContext) {
        this(messagePreview, hasNoPreview, personName, personImage, tabColor, dateSentDisplayText, isSenderMyChartUser, senderWprId, patientContext, personName, null, false);
    }

    /**
     * Stores every argument as given with no checks, so null names, images or context pass
     * straight through to the getters. nextBubbleIcon may be null, as the short constructor shows.
     */
    public ProviderTextBubbleViewModel(String messagePreview, boolean hasNoPreview, String personName, IProviderImageDataSource personImage, int tabColor, String dateSentDisplayText, boolean isSenderMyChartUser, String senderWprId, PatientContext patientContext, String personNameWithoutAdjustment, IImageDataSource nextBubbleIcon, boolean isWarningStyle) {
        _messagePreview = messagePreview;
        _hasNoPreview = hasNoPreview;
        _personName = personName;
        _personImage = personImage;
        _patientContext = patientContext;
        _tabColor = tabColor;
        _dateSentDisplayText = dateSentDisplayText;
        _isSenderMyChartUser = isSenderMyChartUser;
        _senderWprId = senderWprId;
        _personNameWithoutAdjustment = personNameWithoutAdjustment;
        _nextBubbleIcon = nextBubbleIcon;
        _isWarningStyle = isWarningStyle;
    }

    public String getDateSentDisplayText() {
        return _dateSentDisplayText;
    }

    public boolean getIsWarningStyle() {
        return _isWarningStyle;
    }

    public String getMessagePreview() {
        return _messagePreview;
    }

    public IImageDataSource getNextBubbleIcon() {
        return _nextBubbleIcon;
    }

    public PatientContext getPatientContext() {
        return _patientContext;
    }

    /**
     * This is a separate flag passed to the constructor, not something worked out from the preview
     * text, so it can disagree with whether messagePreview is null or empty.
     */
    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public IProviderImageDataSource getPersonImage() {
        return  _personImage;
    }

    public String getPersonName() {
        return _personName;
    }

    public String getPersonNameWithoutAdjustment() {
        return _personNameWithoutAdjustment;
    }

    public String getSenderWprId() {
        return _senderWprId;
    }

    public int getTabColor() {
        return _tabColor;
    }

    public boolean isSenderMyChartUser() {
        return _isSenderMyChartUser;
    }
}
