/*
 * Turns decoded results and promotion banners into Intents for other apps, and fills promotion
 * frames with a banner. Each action builds an Intent from a ZXing parsed result or from plain
 * strings and hands it to start, which makes the launch work from any kind of Context. The methods
 * that take a ParsedResult cast it to one subtype, so the caller must pass the matching kind; a
 * wrong kind throws ClassCastException. formatContact, getAddress and getPhoneNumber only read a
 * contact, through the null-tolerant helpers at the bottom.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Starts the other apps a result or a promotion leads to: browser, maps, dialer, mail, messages,
 * contacts, Wi-Fi settings and the store. An action no app can take shows msg_no_open_app.
 */
final class AdHelper {

    /**
     * Used both to start activities and to show toasts; start adds the new-task flag when this is
     * not an Activity.
     */
    private final Context context;

    AdHelper(Context context) {
        this.context = context;
    }

    /**
     * The URI's scheme picks the handler: an http(s) link reaches a browser and a geo: URI a maps
     * app.
     */
    void openUrl(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A geo URI can be viewed as it is, so it takes the same ACTION_VIEW path as a link.
     */
    void openMap(String geoUri) {
        openUrl(geoUri);
    }

    /**
     * ACTION_DIAL only fills the dialer with the number, and the user still places the call.
     */
    void callNumber(String number) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    void composeEmail(String to, String subject, String body) {
        // The recipient rides in the mailto: URI, and ACTION_SENDTO with a mailto: URI is answered
        // by mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(intent);
    }

    void sendEmail(ParsedResult result) {
        EmailAddressParsedResult email = (EmailAddressParsedResult) result;
        // Recipients go in array extras rather than in the URI, since the result can hold several
        // To, CC and BCC addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email.getTos());
        intent.putExtra(Intent.EXTRA_CC, email.getCCs());
        intent.putExtra(Intent.EXTRA_BCC, email.getBCCs());
        intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
        start(intent);
    }

    void sendSms(ParsedResult result) {
        SMSParsedResult sms = (SMSParsedResult) result;
        // Several numbers are joined with ';' into one smsto: URI; for example {"111", "222"}
        // gives smsto:111;222.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + String.join(";", sms.getNumbers())));
        // sms_body is the extra key that messaging apps read for the prefilled text.
        intent.putExtra("sms_body", sms.getBody());
        start(intent);
    }

    void shareText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the send in a chooser lists every app that takes plain text, instead of going
        // to a default one.
        start(Intent.createChooser(intent, "Application chooser"));
    }

    void addContact(ParsedResult result) {
        AddressBookParsedResult contact = (AddressBookParsedResult) result;
        // ACTION_INSERT on the contacts URI opens a new-contact form prefilled from the extras
        // below, and the user confirms the save there.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        putFirst(intent, ContactsContract.Intents.Insert.NAME, contact.getNames());
        String[] phoneKeys = {ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
        String[] emailKeys = {ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
        // The insert form has three phone keys and three e-mail keys. putAt skips any index the
        // result has no value for, so a contact with two phones sets only PHONE and
        // SECONDARY_PHONE.
        for (int i = 0; i < 3; i++) {
            putAt(intent, phoneKeys[i], contact.getPhoneNumbers(), i);
            putAt(intent, emailKeys[i], contact.getEmails(), i);
        }
        putFirst(intent, ContactsContract.Intents.Insert.POSTAL, contact.getAddresses());
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrg());
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getTitle());
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.getNote());
        // Websites have no Insert key of their own, so each URL becomes a Website data row passed
        // through Insert.DATA. The list is attached even when it is empty.
        ArrayList<ContentValues> websites = new ArrayList<>();
        if (contact.getURLs() != null) {
            for (String url : contact.getURLs()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Website.URL, url);
                websites.add(row);
            }
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, websites);
        start(intent);
    }

    /**
     * A contact as the result screen shows it: names, organisation, title, addresses, phones,
     * e-mails, URLs and note, one a line.
     */
    CharSequence formatContact(ParsedResult result) {
        AddressBookParsedResult contact = (AddressBookParsedResult) result;
        StringBuilder text = new StringBuilder();
        appendLines(text, contact.getNames());
        // Single fields such as the organisation pass through the varargs parameter as one-element
        // arrays.
        appendLines(text, contact.getOrg());
        appendLines(text, contact.getTitle());
        appendLines(text, contact.getAddresses());
        appendLines(text, contact.getPhoneNumbers());
        appendLines(text, contact.getEmails());
        appendLines(text, contact.getURLs());
        appendLines(text, contact.getNote());
        // trim drops the newline that appendLines leaves after the last field; a contact with no
        // fields gives an empty string.
        return text.toString().trim();
    }

    /**
     * Only the first address is used. With none the result is "" and never null, and
     * getPhoneNumber behaves the same way.
     */
    String getAddress(ParsedResult result) {
        return first(((AddressBookParsedResult) result).getAddresses());
    }

    String getPhoneNumber(ParsedResult result) {
        return first(((AddressBookParsedResult) result).getPhoneNumbers());
    }

    /**
     * Offers the Wi-Fi network to the system to join and shows the message.
     */
    void connectWifi(ParsedResult result, String message) {
        WifiParsedResult wifi = (WifiParsedResult) result;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String type = wifi.getNetworkEncryption();
        String password = wifi.getPassword();
        // A network counts as open when it has no password or its type is nopass; an open network
        // gets no passphrase or key below.
        boolean open = password == null || password.isEmpty() || "nopass".equalsIgnoreCase(type);
        // From Android 10 on, the network goes in as a WifiNetworkSuggestion; earlier versions get
        // a WifiConfiguration added directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(wifi.getSsid());
            if (!open) {
                // The passphrase is set as WPA2 for every non-open network, whatever encryption
                // type the result names.
                builder.setWpa2Passphrase(password);
            }
            ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>(Collections.singletonList(builder.build()));
            // From Android 11 on, a settings screen asks the user to save the network. On Android
            // 10 it is only suggested to the system, and no screen is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, suggestions);
                start(intent);
            } else {
                wifiManager.addNetworkSuggestions(suggestions);
            }
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads a quoted SSID and key as text; unquoted, they are taken as hex.
        config.SSID = "\"" + wifi.getSsid() + "\"";
        if (open) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        wifiManager.setWifiEnabled(true);
        // addNetwork returns the new network's id, and enableNetwork with true switches the device
        // to that network.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    void showFlashlightAd(FrameLayout frame, boolean showButton) {
        // Only this promotion has a store page path. The others pass null and fall back to a store
        // search for the app's name.
        showAppAd(frame, showButton, R.drawable.fa_flashlight_icon, R.string.text_flashlight,
                "details?id=tw.dalvomex.flashlight.torch");
    }

    void showCompassAd(FrameLayout frame, boolean showButton) {
        showAppAd(frame, showButton, R.drawable.fa_compass_icon, R.string.text_compass, null);
    }

    void showMusicPlayerAd(FrameLayout frame, boolean showButton) {
        showAppAd(frame, showButton, R.drawable.fa_musicplayer_icon, R.string.text_musicplayer, null);
    }

    void showMicroscopeAd(FrameLayout frame, boolean showButton) {
        showAppAd(frame, showButton, R.drawable.fa_microscope_icon, R.string.text_microscope, null);
    }

    void showMicroscopeProAd(FrameLayout frame, boolean showButton) {
        showAppAd(frame, showButton, R.drawable.fa_microscopepro_icon, R.string.text_microscopepro, null);
    }

    void showQrFreeAd(FrameLayout frame, boolean showButton) {
        showAppAd(frame, showButton, R.drawable.fa_qrfree_icon, R.string.text_qrfree, null);
    }

    /**
     * Fills the promotion frame with the app's icon, name and install button. The button opens
     * the store page, or the store's search for the name when the page isn't known.
     */
    private void showAppAd(FrameLayout frame, boolean showButton, int iconResId, int nameResId, String storePath) {
        // Nothing is shown when the screen has no promotion frame.
        if (frame == null) {
            return;
        }
        final String name = context.getString(nameResId);
        final String path = storePath != null ? storePath : "search?q=" + Uri.encode(name);
        // The web fallback mirrors the market path: apps/ plus the details path for a known page,
        // or the search path with &c=apps appended, which keeps the search to apps.
        final String webPath = storePath != null ? "apps/" + storePath : path + "&c=apps";
        // attachToRoot is false so that the frame's layout params apply, while the view is added
        // only after the old content is removed.
        View content = LayoutInflater.from(context).inflate(R.layout.custom_banner_content, frame, false);
        ((ImageView) content.findViewById(R.id.app_icon)).setImageResource(iconResId);
        ((TextView) content.findViewById(R.id.app_headline)).setText(name);
        Button install = (Button) content.findViewById(R.id.app_install);
        install.setText(R.string.btn_install);
        install.setVisibility(showButton ? View.VISIBLE : View.GONE);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: link is started directly rather than through start, so that if
                    // no store app opens it, the catch falls back to the web page instead of a
                    // toast.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path)));
                } catch (ActivityNotFoundException e) {
                    openUrl("https://play.google.com/store/" + webPath);
                }
            }
        });
        // Clearing the frame first keeps a single banner in it when this runs again.
        frame.removeAllViews();
        frame.addView(content);
    }

    private void start(Intent intent) {
        // startActivity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.msg_no_open_app, Toast.LENGTH_SHORT).show();
        }
    }

    private static void putFirst(Intent intent, String key, String[] values) {
        putAt(intent, key, values, 0);
    }

    /**
     * Sets the extra only when the array has a value at index, so a null or short array leaves the
     * key unset.
     */
    private static void putAt(Intent intent, String key, String[] values, int index) {
        if (values != null && values.length > index) {
            intent.putExtra(key, values[index]);
        }
    }

    private static String first(String[] values) {
        // Gives "" instead of null for a missing or empty array, so callers can use the result
        // without a null check.
        return values != null && values.length > 0 ? values[0] : "";
    }

    /**
     * Appends each non-empty line followed by a newline; a null array or null entries add nothing.
     */
    private static void appendLines(StringBuilder text, String... lines) {
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                text.append(line).append('\n');
            }
        }
    }
}
