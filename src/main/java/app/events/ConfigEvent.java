package app.events;

/**
 * Display setting change, posted by PreferenceUpdateTask after a DisplaySettings setter stored a
 * new value. One flag per setting.
 */
public final class ConfigEvent {
    public boolean fontChanged;
    public boolean fontSizeChanged;
    public boolean heading1SizeChanged;
    public boolean heading2SizeChanged;
    public boolean heading3SizeChanged;
    public boolean tableFontSizeChanged;
    public boolean lineHeightChanged;
    public boolean paragraphSpacingChanged;
    /** Auto indent level. */
    public boolean indentChanged;
    public boolean launchFolderChanged;
    /** Show creation date in the sheet list. */
    public boolean creationDateChanged;
    /** Show favourites or show intro: both change the rows of the group list. */
    public boolean groupsChanged;
    /** Show tags in the sheet list. */
    public boolean showTagsChanged;
    public boolean imageTypeChanged;
    public boolean imageSizeChanged;
    /** Show the avatar on exported images. */
    public boolean avatarChanged;
    /** Custom export footer. */
    public boolean footerChanged;
    public boolean readingSpeedChanged;
}
