/*
 * Feeds ViewPager2 one card fragment per organization login, optionally followed by one
 * add-organization page at the end. Each organization gets a stable long ID kept in a map keyed by
 * its org ID, and the add page always uses -1. containsItem checks IDs against the current list,
 * so FragmentStateAdapter keeps fragments for organizations that remain after setOrgs and drops
 * the rest.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brivitra.patientengagement.authentication.login.fragments.AddOrgFragment;
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OrgViewPagerAdapter extends FragmentStateAdapter {

    private List<OrganizationLogin> _orgs = null;
    /**
     * Entries are never removed, so an organization that leaves and later returns gets its old ID
     * back.
     */
    private final Map<String, Long> _orgIds = new HashMap<>();
    private final boolean _showAddOrg;

    public OrgViewPagerAdapter(@NonNull Fragment fragment, boolean showAdd) {
        super(fragment);
        _showAddOrg = showAdd;
    }

    /**
     * Reuses a stored ID if there is one; otherwise it assigns one more than the highest stored
     * ID, starting from 0. For example, stored IDs 0 and 2 give the next new organization 3.
     */
    private long getIdForOrg(OrganizationLogin org){
        if(_orgIds.containsKey(org.getOrgId())){
            return Objects.requireNonNullElse(_orgIds.get(org.getOrgId()), -1L);
        }

        long unusedId = 0;
        for(String key : _orgIds.keySet()){
            if(Objects.requireNonNullElse(_orgIds.get(key), -1L) >= unusedId){
                unusedId = Objects.requireNonNullElse(_orgIds.get(key), -1L) + 1;
            }
        }

        _orgIds.put(org.getOrgId(), unusedId);

        return unusedId;
    }

    @Override
    public boolean containsItem(long itemId) {
        // -1 is the add page's ID, and it counts as present only while the add page is shown.
        if(itemId == -1L){
            return _showAddOrg;
        }
        String itemOrgId = null;
        // Maps the ID back to an org ID, then checks that the organization is still in the current
        // list.
        for(String orgId : _orgIds.keySet()){
            if(Objects.requireNonNullElse(_orgIds.get(orgId), -1L) == itemId){
                itemOrgId = orgId;
            }
        }

        if(itemOrgId != null && _orgs != null){
            for(OrganizationLogin org : _orgs){
                if(StringUtils.areEqual(org.getOrgId(), itemOrgId)){
                    return true;
                }
            }
        }

        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        OrganizationLogin org = getOrgAtPosition(position);
        if(org == null){
            return new AddOrgFragment();
        }
        else{
            // Only the page at position 0 gets true for the second argument.
            return OrganizationCardFragment.getInstance(org, position == 0);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 organizations with the add page gives 4 pages. A null list gives 1 page
        // or 0.
        return _orgs == null ? _showAddOrg ? 1 : 0 : _orgs.size() + (_showAddOrg ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        OrganizationLogin org = getOrgAtPosition(position);
        if(org == null){
            return -1L;
        }
        else{
            return getIdForOrg(org);
        }
    }

    public OrganizationLogin getOrgAtPosition(int position){
        if(_orgs == null){
            return null;
        }

        // Positions at or past the end return null, which createFragment and getItemId treat as
        // the add page.
        if(position < _orgs.size()){
            return _orgs.get(position);
        }
        else{
            return null;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setOrgs(List<OrganizationLogin> orgs){
        _orgs = orgs;
        // Rebinds every page; pages whose IDs are still present keep their fragments.
        notifyDataSetChanged();
    }

}
