/*
 * Holds the display values of one node in a composition comparison table: a name, a preformatted
 * size string, a type, a colour, a changed flag and an optional archive entry path. The shorter
 * constructor leaves the entry path null, and the zip checks pass the entry path to
 * ZipArchiveFileHelper.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * The composition comparison table node representation Bean
 */
public class ComparisonNodeData implements Serializable {
    /**
     * Shared two-decimal pattern for size strings: 1.5 formats as 1.50 and 1024 as 1024.00.
     */
    public static final DecimalFormat SIZE_FORMATTER = new DecimalFormat("0.00");

    private static final long serialVersionUID = 5994711933663678491L;

    private String name;
    private String size;
    private String type;
    private String colour;
    private boolean changed;
    private String entryPath;

    public ComparisonNodeData(String name, String size, String type, String colour, boolean changed, String entryPath) {
        // Delegates to the five-argument constructor so that every other field is set through its
        // setter before the entry path.
        this(name, size, type, colour, changed);

        this.setEntryPath(entryPath);
    }

    public ComparisonNodeData(String name, String size, String type, String colour, boolean changed) {
        super();

        this.setName(name);
        this.setSize(size);
        this.setType(type);
        this.setColour(colour);
        this.setChanged(changed);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public String getEntryPath() {
        return entryPath;
    }

    public void setEntryPath(String entryPath) {
        this.entryPath = entryPath;
    }

    /**
     * Both zip checks depend only on the entry path, so they reflect whatever path was last set.
     */
    public boolean isZipFile() {
        return ZipArchiveFileHelper.isZipFile(this.getEntryPath());
    }

    public boolean isZipEmbeddedFile() {
        return ZipArchiveFileHelper.isZipEmbeddedFile(this.getEntryPath());
    }
}
