/*
 * Mutable holder for one menu entry, filled through setters. It holds what the entry shows, with
 * separate icon, label and visibility for the horizontal layout, plus its ordering and tab flags,
 * the command name with its params string, and an int array of sub-menu ids.
 */
package com.caldaza.model;

public class MobMenuItem {

    private int id;
    private int priority;
    private boolean tab;
    private boolean external;
    private boolean shouldShow;
    private String iconUrl;
    private String label;
    private boolean shouldShowHorizontal;
    private String iconUrlHorizontal;
    private String labelHorizontal;
    private String command;
    private String params;
    /**
     * Starts as an empty array, so getSubMenuIds returns a non-null array even before any setter
     * runs.
     */
    private int[] subMenuIds = new int[0];

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isTab() {
        return tab;
    }

    public void setTab(boolean tab) {
        this.tab = tab;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean shouldShowHorizontal() {
        return shouldShowHorizontal;
    }

    public void setShouldShowHorizontal(boolean shouldShowHorizontal) {
        this.shouldShowHorizontal = shouldShowHorizontal;
    }

    public String getIconUrlHorizontal() {
        return iconUrlHorizontal;
    }

    public void setIconUrlHorizontal(String iconUrlHorizontal) {
        this.iconUrlHorizontal = iconUrlHorizontal;
    }

    public String getLabelHorizontal() {
        return labelHorizontal;
    }

    public void setLabelHorizontal(String labelHorizontal) {
        this.labelHorizontal = labelHorizontal;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public int[] getSubMenuIds() {
        return subMenuIds;
    }

    public void setSubMenuIds(int[] subMenuIds) {
        // Null becomes an empty array, so callers can loop over the result without a null check. A
        // non-null array is stored as given, so later changes the caller makes to it show through
        // here.
        this.subMenuIds = subMenuIds == null ? new int[0] : subMenuIds;
    }
}
