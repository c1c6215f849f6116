/*
 * Handles the yes button of the favorite-move dialog. After closing it, and turning off askMove
 * and saving preferences if cbAskAgain is ticked, it calls toggleFavorite with the item, icon and
 * position held by the FavoriteClickListener.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MoveYesListener implements DialogInterface.OnClickListener {
    final FavoriteClickListener listener;
    final View dialogView;

    MoveYesListener(FavoriteClickListener listener, View view) {
        this.listener = listener;
        this.dialogView = view;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CheckBox cbAsk = this.dialogView.findViewById(R.id.cbAskAgain);
        if (cbAsk.isChecked()) {
            this.listener.adapter.fragment.askMove = false;
            this.listener.adapter.fragment.savePreferences();
        }
        this.listener.adapter.toggleFavorite(this.listener.item, this.listener.favoriteImage, this.listener.position);
    }
}
