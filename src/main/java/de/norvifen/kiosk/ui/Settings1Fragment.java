/*
 * Shows a settings screen whose whitelist entry opens a dialog for editing the list of allowed
 * websites, and whose exit entry switches the hosting activity to its exit screen. The dialog's
 * list view and a shared adapter both read the field holding the working list; each click on the
 * whitelist entry reloads that list from the stored preference. New entries are lower-cased,
 * trimmed, checked as domains and passed through WebUtil before being added, and the list is
 * written back as a set only when OK is pressed, so Cancel discards the edits.
 */
package de.norvifen.kiosk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.ValidationUtil;
import de.norvifen.kiosk.util.WebUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Settings1Fragment extends CorePreferenceFragment {
    /**
     * Working copy of the whitelist shown in the dialog; reassigned from preferences each time the
     * dialog opens, and the adapter always reads this field rather than a captured list.
     */
    List<String> whitelistDatas = Collections.emptyList();

    BaseAdapter adapter;

    @Override

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_1);

        final Context baseContext = getActivity().getBaseContext();
        // Built once per fragment and reused by every dialog opened from the whitelist entry, so
        // it must read the current value of the list field.
        adapter = new BaseAdapter() {
            class ViewHolder {
                ImageButton delete;
                TextView url;
            }
            @Override
            public int getCount() {
                return whitelistDatas.size();
            }
            @Override
            public Object getItem(int position) {
                return whitelistDatas.get(position);
            }
            @Override
            public long getItemId(int position) {
                return Objects.hash(whitelistDatas);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is offered; recycled rows keep
                // their ViewHolder in the tag, which is reused below.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(baseContext);
                    convertView = inflater.inflate(R.layout.layout_whitelist_dialog_entry, parent, false);

                    ViewHolder holder = new ViewHolder();
                    holder.url = (TextView) convertView.findViewById(R.id.whitelist_dialog_website);
                    holder.delete = (ImageButton) convertView.findViewById(R.id.whitelist_dialog_delete);
                    convertView.setTag(holder);
                }
                final String item = (String) getItem(position);
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.url.setText(item);
                // The listener is replaced on every bind so a recycled row deletes the item it now
                // shows. List.remove removes only the first equal string, so with a duplicate one
                // copy stays.
                holder.delete.setOnClickListener(view -> {
                    whitelistDatas.remove(item);
                    adapter.notifyDataSetChanged();
                });

                return convertView;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configure listeners
        Preference whitelistPreference = findPreference("pref_general_whitelist");
        // Registered again on every resume, replacing the previous listener.
        whitelistPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference pref) {
                //Open list dialog
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edit_whitelist);
                ListView listview = (ListView) dialog.findViewById(R.id.dialog_open_scorecard_list);
                listview.setAdapter(adapter);
                // Loads the stored set into a fresh list before the dialog is shown, dropping any
                // unsaved edits from an earlier dialog.
                whitelistDatas = Stream.of(PrefUtils.getWhitelistedWebsite()).toList();
                adapter.notifyDataSetChanged();

                EditText editNew = (EditText) dialog.findViewById(R.id.whitelist_dialog_edit_new);

                Button addNew = (Button) dialog.findViewById(R.id.whitelist_dialog_add);
                Button ok = (Button) dialog.findViewById(R.id.whitelist_dialog_ok);
                Button cancel = (Button) dialog.findViewById(R.id.whitelist_dialog_cancel);

                addNew.setOnClickListener(view -> {
                    String text = editNew.getText().toString();
                    // Only a completely empty field gets this message; whitespace-only input
                    // passes here, trims to an empty string and is then judged by the domain
                    // check.
                    if (text.isEmpty()) {
                        Toast.makeText(getActivity(), "Please enter a valid website URL (e.g. google.com)", Toast.LENGTH_LONG).show();
                    } else {
                        // Normalises before validating, e.g. "  Google.COM " becomes "google.com".
                        String domain = text.trim().toLowerCase();
                        if (!ValidationUtil.isValidDomain(domain)) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.validation_invalid_domain), Toast.LENGTH_LONG).show();
                            return;
                        }
                        whitelistDatas.add(WebUtil.addDefaultProtocolToUrl(domain));
                        updateList();
                        editNew.setText("");
                    }
                });

                ok.setOnClickListener(view -> {
                    // Copying into a HashSet merges duplicate entries, so adding the same domain
                    // twice stores it once.
                    PrefUtils.setWhitelistedWebsite(new HashSet<>(whitelistDatas));

                    dialog.dismiss();
                });

                cancel.setOnClickListener(view -> dialog.dismiss());

                dialog.show();
                updateList();
                // Returning false leaves the click unconsumed, so the preference's own default
                // handling still runs.
                return false;
            }

            private void updateList() {
                adapter.notifyDataSetChanged();
            }

        });

        refreshDialogSettings();

        // Go to the exit screen on click
        findPreference("pref_exit_ignore_value").setOnPreferenceClickListener(preference -> {
            ((PreferenceActivity) getActivity()).gotoExit();
            return false;
        });
    }

    private void refreshDialogSettings() {
    }

}
