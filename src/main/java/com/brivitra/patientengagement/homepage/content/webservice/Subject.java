/*
 * Holds one account's part of the home feed response: its account id, three feed item lists, an
 * explore-more group, a zero-state icon key and linked accounts. Gson fills it through the empty
 * constructor, and the two-argument constructor builds one in code. findPerson maps the account id
 * back to a person in the session's UserContext.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.content.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountsResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Subject {
    @SerializedName("AccountID") private String _accountId;
    @SerializedName("ForYouItems") private List<FeedItem> _forYouItems;
    @SerializedName("TodayItems") private List<FeedItem> _todayItems;
    @SerializedName("FeedItems") private List<FeedItem> _feedItems;
    @SerializedName("ExploreMoreGroupItem") private ExploreMoreGroupItem _exploreMoreItem;
    @SerializedName("ZeroStateIconKey") private String _zeroStateIconKey;
    @SerializedName("LinkedAccounts") private LinkedAccountsResponse _linkedAccounts;

    public Subject(){}

    /**
     * The for-you and today lists start empty, but the explore-more item, the icon key and the
     * linked accounts stay null, so callers must handle null from those getters.
     */
    public Subject(String accountId, List<FeedItem> feedItems) {
        _accountId = accountId;
        _feedItems = feedItems;
        _forYouItems = new ArrayList<>();
        _todayItems = new ArrayList<>();
    }

    /**
     * Returns null when there is no context, when there is no person list or when nothing matches.
     * A null account id returns the context's own user, without looking in the list.
     */
    public IPEPerson findPerson(UserContext userContext) {
        if (userContext == null) {
            return null;
        }
        if (_accountId == null) {
            return userContext.getUser();
        }
        if (userContext.getPersonList() == null) {
            return null;
        }
        for (IPEPerson person : userContext.getPersonList()) {
            // The match ignores case, so an account id of abc finds a person whose identifier is
            // ABC; the first match in list order wins.
            if (person.getIdentifier().equalsIgnoreCase(_accountId)) {
                return person;
            }
        }
        return null;
    }

    public String getAccountId() {
        return _accountId;
    }

    public ExploreMoreGroupItem getExploreMoreItem() {
        return _exploreMoreItem;
    }

    public List<FeedItem> getFeedItems() {
        return _feedItems;
    }

    public List<FeedItem> getForYouItems() {
        return _forYouItems;
    }

    public LinkedAccountsResponse getLinkedAccounts() {
        return _linkedAccounts;
    }

    public List<FeedItem> getTodayItems() {
        return _todayItems;
    }

    public String getZeroStateIconKey() {
        return _zeroStateIconKey;
    }
}
