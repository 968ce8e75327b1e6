/*
 * An immutable pair of a permission name and whether it was granted when last checked or answered.
 */
package com.jaltalin.base;

public class DynamicPermissionEntity {

    public final String permission;
    private final boolean granted;

    public DynamicPermissionEntity(String permission, boolean granted) {
        this.permission = permission;
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }
}
