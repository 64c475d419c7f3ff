package com.kikatech.theme.core.config.model;

import java.util.List;

/**
 * Filled from the server's JSON by name; an absent key leaves downloadList null.
 */
public class DownloadList {

    /**
     * Keyboard package names, in the order the theme should use them.
     */
    public List<String> downloadList;
}
