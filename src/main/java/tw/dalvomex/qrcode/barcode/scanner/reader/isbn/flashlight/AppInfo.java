/*
 * Holds an installed app's package name, label and icon for display; ordering, equality and
 * hashing all use the label alone. Two entries with the same label but different packages
 * therefore compare equal and collapse into one in a set. A null label makes compareTo, equals and
 * hashCode throw.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.graphics.drawable.Drawable;

final class AppInfo implements Comparable<AppInfo> {

    private final String packageName;
    private final String label;
    private final Drawable icon;

    AppInfo(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public int compareTo(AppInfo another) {
        return label.compareTo(another.label);
    }

    Drawable getIcon() {
        return icon;
    }

    String getLabel() {
        return label;
    }

    String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfo)) {
            return false;
        }
        AppInfo other = (AppInfo) o;
        return label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
