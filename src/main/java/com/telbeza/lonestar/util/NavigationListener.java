package com.telbeza.lonestar.util;

/**
 * Link between the topic list, the topic viewer and the activity that hosts both. Topic arguments
 * come in the order anchor, url, title, target id, then the notes and voice-notes flags.
 */
public interface NavigationListener {

    /** Shows the first topic of a list when the list is loaded. */
    void openInitialTopic(String anchor, String url, String title, String targetId, boolean notes, boolean voiceNotes);

    /** Shows the topic that the user picked in the list. */
    void openTopic(String anchor, String url, String title, String targetId, boolean notes, boolean voiceNotes);

    /** Hides the topic list pane. */
    void hideIndexPanel();

    /** Shows the topic list pane. */
    void showIndexList();
}
