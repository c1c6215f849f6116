/*
 * Handles a tap on a row's favorite icon: it either calls HistoryAdapter.toggleFavorite at once
 * or, when the fragment's askMove flag is on, shows a yes/no dialog handled by MoveYesListener and
 * MoveNoListener. It keeps the row's item, icon and bind-time position so the yes button can pass
 * them on to toggleFavorite.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

/**
 * Favorite icon click. When askMove is set, a confirmation dialog is shown first, worded for
 * the current list (history or favorites). Otherwise the favorite is toggled at once.
 */
class FavoriteClickListener implements View.OnClickListener {
    /**
     * The adapter leads to its owning fragment, whose askMove, showFavorites and activity fields
     * are read in onClick.
     */
    final HistoryFragment.HistoryAdapter adapter;
    final ScanResult item;
    final ImageView favoriteImage;
    final int position;

    FavoriteClickListener(HistoryFragment.HistoryAdapter historyAdapter, ScanResult scanResult, ImageView imageView, int position) {
        this.adapter = historyAdapter;
        this.item = scanResult;
        this.favoriteImage = imageView;
        this.position = position;
    }

    public void onClick(View view) {
        if (this.adapter.fragment.askMove) {
            // The inflated dialog_option view holds the cbAskAgain checkbox; both button listeners
            // get this same view so they can read the tick after the dialog closes.
            View dlgView = View.inflate(this.adapter.fragment.activity,R.layout.dialog_option,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.activity);
            builder.setMessage(this.adapter.fragment.showFavorites ? this.adapter.fragment.activity.getString(R.string.msg_history_move_history) : this.adapter.fragment.activity.getString(R.string.msg_history_move_favorite));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setView(dlgView);
            builder.setCancelable(false);
            builder.setPositiveButton(this.adapter.fragment.activity.getString(R.string.btn_yes),
                    new MoveYesListener(this, dlgView));
            builder.setNegativeButton(this.adapter.fragment.activity.getString(R.string.btn_no),
                    new MoveNoListener(this, dlgView));
            // When the host is finishing, no dialog is shown and nothing is toggled.
            if (this.adapter.fragment.activity.isFinishing()) {
                return;
            }
            builder.show();
            return;
        }
        this.adapter.toggleFavorite(this.item, this.favoriteImage, this.position);
    }
}
