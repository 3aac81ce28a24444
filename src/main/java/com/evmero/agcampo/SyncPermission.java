package com.evmero.agcampo;

/**
 * One kind of document the user may choose to replicate: its channel code, the text shown next to
 * the check box, and whether it is chosen.
 */
class SyncPermission {
    private final String code;
    private final String description;
    private boolean selected;

    public SyncPermission(String code, String description, boolean selected) {
        this.code = code;
        this.description = description;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
