/*
 * Returns one of three localized labels for an account row, picked by type: 0 gives the
 * change-phone title, 2 the unbind-email label, and 1 or any other value the modify-email-password
 * label. Each call reads the string from owner.activity's resources.
 */
package app.settings.adapters;

import co.renbevio.android.R;

public final class EmailTextProvider implements TextProvider {

    public final int type;
    public final AccountAdapter owner;

    public EmailTextProvider(AccountAdapter owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final String get() {
        switch (type) {
            case 0:
                return owner.activity.getResources().getString(R.string.change_phone_title);
            case 1:
                return owner.activity.getResources().getString(R.string.modify_email_password);
            case 2:
                return owner.activity.getResources().getString(R.string.email_unbind);
            default:
                return owner.activity.getResources().getString(R.string.modify_email_password);
        }
    }
}
