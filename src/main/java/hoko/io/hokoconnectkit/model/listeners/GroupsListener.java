package hoko.io.hokoconnectkit.model.listeners;

import hoko.io.hokoconnectkit.model.Group;

import java.util.List;

/**
 * This interface must be implemented by all Listeners interested in receiving a callback
 * with the list of Groups
 */
public interface GroupsListener {
    /**
     * Callback when the list of groups has been fetched.
     * @param groups the list of groups
     */
    public void onSuccess(List<Group> groups);

    /**
     * Called when an exception is thrown while fetching the groups.
     */
    public void onError(Exception e);
}
