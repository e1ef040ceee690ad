package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ControlTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every configured control: its id, config type, frame, title and image, font and colour
 * theme, child controls, the form modes it shows in and its formulas. Config.parse fills a plain
 * SnappiiButton with these common properties, and each control class is then built from it through its
 * copy constructor. Controls without a class of their own (labels, submit, login or logout buttons ...)
 * stay plain SnappiiButtons told apart by {@link #getControlType()}.
 */
public class SnappiiButton {

    private String controlId;
    private String controlType = "";
    private SnappiiFrame frame = new SnappiiFrame(0, 0);
    private String title = "";
    private String image = "";
    private String customFontName = "";
    private String customFontStyle = "";
    private float fontSize;
    private ControlTheme colorTheme;
    private boolean autoMoveIfHidden;
    private String tableInputId;
    private List<SnappiiButton> controls;
    /**
     * Form modes (SFormValue.getMode()) the control shows in; null means every mode.
     */
    private List<Integer> modes;
    private String defaultValue;
    private String enableFormula;
    private String showFormula;

    public SnappiiButton() {
    }

    /**
     * Copies the common state of base; the child list and the mode list are shared, not copied.
     */
    public SnappiiButton(SnappiiButton base) {
        this.controlId = base.controlId;
        this.controlType = base.controlType;
        this.frame = base.frame;
        this.title = base.title;
        this.image = base.image;
        this.customFontName = base.customFontName;
        this.customFontStyle = base.customFontStyle;
        this.fontSize = base.fontSize;
        this.colorTheme = base.colorTheme;
        this.autoMoveIfHidden = base.autoMoveIfHidden;
        this.tableInputId = base.tableInputId;
        this.controls = base.controls;
        this.modes = base.modes;
        this.defaultValue = base.defaultValue;
        this.enableFormula = base.enableFormula;
        this.showFormula = base.showFormula;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The config's "type" of the control, e.g. "text", "form", "submit".
     */
    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The control's caption: a button's or tab's label, a radio option's label and value.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * URL of the control's image (a button's picture, a tab's icon), or "".
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCustomFontName() {
        return customFontName;
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    public String getCustomFontStyle() {
        return customFontStyle;
    }

    public void setCustomFontStyle(String customFontStyle) {
        this.customFontStyle = customFontStyle;
    }

    /**
     * Text size in pixels, already scaled to the screen.
     */
    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The control's own colour theme, or null when it uses the app's button theme.
     */
    public ControlTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(ControlTheme colorTheme) {
        this.colorTheme = colorTheme;
    }

    /**
     * Whether the controls below move up into the space this control leaves when it is hidden.
     */
    public boolean isAutoMoveIfHidden() {
        return autoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean autoMoveIfHidden) {
        this.autoMoveIfHidden = autoMoveIfHidden;
    }

    /**
     * For a cell control of a table input: the id of the row-form control whose value the cell shows,
     * or null.
     */
    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    /**
     * Child controls, or null when the control has none.
     */
    public List<SnappiiButton> getControls() {
        return controls;
    }

    public void setControls(List<SnappiiButton> controls) {
        this.controls = controls;
    }

    /**
     * A control that is not a form has one page: its child controls (none when it has no children).
     */
    public List<List<SnappiiButton>> getPages() {
        List<List<SnappiiButton>> pages = new ArrayList<List<SnappiiButton>>();
        if (controls != null) {
            pages.add(controls);
        }
        return pages;
    }

    /**
     * The pages as they show in the given form mode: every page of {@link #getPages()}, holding only the
     * controls that show in that mode.
     */
    public List<List<SnappiiButton>> getPages(int mode) {
        List<List<SnappiiButton>> result = new ArrayList<List<SnappiiButton>>();
        List<List<SnappiiButton>> pages = getPages();
        if (pages != null) {
            for (List<SnappiiButton> page : pages) {
                List<SnappiiButton> shown = new ArrayList<SnappiiButton>();
                for (SnappiiButton control : page) {
                    if (control.isShownInMode(mode)) {
                        shown.add(control);
                    }
                }
                result.add(shown);
            }
        }
        return result;
    }

    private boolean isShownInMode(int mode) {
        return modes == null || modes.contains(mode);
    }

    public void setModes(List<Integer> modes) {
        this.modes = modes;
    }

    /**
     * The value the control starts with: plain text, or a formula computed from the other controls.
     * Null when none is set.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Formula that enables or disables the control, or null.
     */
    public String getEnableFormula() {
        return enableFormula;
    }

    public void setEnableFormula(String enableFormula) {
        this.enableFormula = enableFormula;
    }

    /**
     * Formula that shows or hides the control, or null.
     */
    public String getShowFormula() {
        return showFormula;
    }

    public void setShowFormula(String showFormula) {
        this.showFormula = showFormula;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + controlType + " " + controlId + " " + frame + "]";
    }
}
