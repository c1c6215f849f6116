/*
 * Handles the no button of the favorite-move dialog: it closes the dialog and, when cbAskAgain is
 * ticked, turns off the fragment's askMove flag and saves it, without toggling the favorite.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MoveNoListener implements DialogInterface.OnClickListener {
    final FavoriteClickListener listener;
    final View dialogView;

    MoveNoListener(FavoriteClickListener listener, View dialogView) {
        this.listener = listener;
        this.dialogView = dialogView;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CheckBox cbAsk = this.dialogView.findViewById(R.id.cbAskAgain);
        if (cbAsk.isChecked()) {
            this.listener.adapter.fragment.askMove = false;
            this.listener.adapter.fragment.savePreferences();
        }
    }
}
