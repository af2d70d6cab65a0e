/*
 * Shows the user's tracked packages in a list and lets them add, remove, tag, archive, mark as
 * delivered or mark as read. The superclass sync machinery calls getSyncData to fetch the list
 * from MuambatorClient and hands the result to afterSyncEnd. afterSyncEnd filters and sorts the
 * list using the filter and order settings in the "preferences" SharedPreferences, then binds it
 * to a new PackageRowAdapter. Most menu actions change client or preference state and then call
 * loadData to rebuild the list. Add and remove run on an AsyncTask behind a progress dialog and
 * pass the refreshed list straight to afterSyncEnd.
 */
package br.com.velrelia.muambatracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.velrelia.muambatracker.api.ConnectionException;
import br.com.velrelia.muambatracker.api.InvalidUserNameOrPassword;
import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import com.actionbarsherlock.view.Menu;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The type argument is the sync result type: what getSyncData returns is what afterSyncEnd,
 * removePackage and addPackage pass around as the package list.
 */
public abstract class AbstractPackages extends AbstractServiceActivity<List<Package>> {

    /**
     * Options-menu ids, each one above the previous. onCreateOptionsMenu also uses each id as the
     * item's order, so items appear as add (2), filter (3), sort (4), all-read (5), settings (6),
     * whatever order they are added in.
     */
    private static final int MENU_ADD = 2;
    private static final int MENU_FILTER = MENU_ADD + 1;
    private static final int MENU_SORT = MENU_FILTER + 1;
    private static final int MENU_ALL_READ = MENU_SORT + 1;
    private static final int MENU_SETTINGS = MENU_ALL_READ + 1;

    /**
     * Indexes into the filter flag array. They must match the positions in
     * R.array.menu_filter_defaults and R.array.menu_filter_items, because flags are read and
     * stored by index.
     */
    private static final int FILTER_DELIVERED = 0;
    private static final int FILTER_NON_TRACKABLE = FILTER_DELIVERED + 1;
    private static final int FILTER_ARCHIVED = FILTER_NON_TRACKABLE + 1;

    /**
     * Context-menu item ids; every item is added with order 0.
     */
    private static final int POPUP_MENU_REMOVE = 1;
    private static final int POPUP_MENU_READ = POPUP_MENU_REMOVE + 1;
    private static final int POPUP_MENU_EDIT_TAGS = POPUP_MENU_READ + 1;
    private static final int POPUP_MENU_MARK_DELIVERED = POPUP_MENU_EDIT_TAGS + 1;
    private static final int POPUP_MENU_UNMARK_DELIVERED = POPUP_MENU_MARK_DELIVERED + 1;
    private static final int POPUP_MENU_ARCHIVE = POPUP_MENU_UNMARK_DELIVERED + 1;
    private static final int POPUP_MENU_UNARCHIVE = POPUP_MENU_ARCHIVE + 1;

    /**
     * Its adapter is replaced on every afterSyncEnd, so position lookups in the click and context
     * handlers always read the latest filtered and sorted list.
     */
    ListView listViewPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.packages);
        listViewPackages = (ListView) findViewById(R.id.listViewPackages);
        listViewPackages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Package pakage = (Package) listViewPackages.getItemAtPosition(position);
                showDetails(pakage.getTrackingNumber());
            }
        });
        registerForContextMenu(listViewPackages);

        // Passes true when the activity was not opened with the OPEN_FROM_SERVICE extra, and false
        // when it was.
        loadData(!getIntent().getBooleanExtra(OPEN_FROM_SERVICE, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared client that this activity's getInstance calls obtained.
        MuambatorClient.releaseInstance();
    }

    void showDetails(String trackingNumber) {
        Intent intent = new Intent(this, ClassHelper.getDetailsClass(this));
        intent.putExtra(OPEN_FROM_PACKAGES, true);
        intent.putExtra(TRACKING_NUM, trackingNumber);
        // Request code 0 is never checked; onActivityResult only looks at the returned extras.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when details closes without setting a result. A removal extra takes
        // precedence over a delivered-status change, so only one of the two is ever acted on.
        if (data != null) {
            // package was removed in details
            String trackingNumber = data.getStringExtra(PACKAGE_REMOVED);
            if (trackingNumber != null) {
                // removePackage removes on the server and refetches, so no separate loadData is
                // needed here.
                removePackage(trackingNumber);
            } else {
                // package was marked as delivered in details
                String detailsTrackingNumber  = data.getStringExtra(PACKAGE_DELIVERED_STATUS_CHANGE);
                if (detailsTrackingNumber != null) {
                    loadData();
                }
            }
        }
    }

    @Override
    protected void afterSyncEnd(List<Package> packages) {
        // Filters and sorts the list in place before anything reads it, so the empty label also
        // appears when every package was filtered out.
        applyFiltersAndOrder(packages);

        TextView text = (TextView) findViewById(R.id.packagesEmpty);
        if (packages.isEmpty()) {
            text.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the label keeps its layout space.
            text.setVisibility(View.INVISIBLE);
        }
        listViewPackages.setAdapter(new PackageRowAdapter(this, packages));
    }

    private void applyFiltersAndOrder(List<Package> ret) {
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String[] filterDefaults = getResources().getStringArray(R.array.menu_filter_defaults);
        boolean hasFilterEnabled = false;
        // One flag per entry in the defaults array. The pref key is the pref_filter_type format
        // string filled with the index i.
        boolean[] filters = new boolean[filterDefaults.length];
        for (int i = 0; i < filters.length; i++) {
            // The default is parsed from the string array. Boolean.parseBoolean gives true only
            // for "true", ignoring case; any other text gives false.
            filters[i] = prefs.getBoolean(getString(R.string.pref_filter_type,i), Boolean.parseBoolean(filterDefaults[i]));
            hasFilterEnabled = true;
        }

        // This is entered whenever the defaults array has at least one entry; whether a package is
        // hidden then depends on the flag values checked in filtered.
        if (hasFilterEnabled) {
            MuambatorClient client = MuambatorClient.getInstance(this);
            Iterator<Package> iterator = ret.iterator();
            while (iterator.hasNext()) {
                Package pakage = iterator.next();

                // Packages carrying a change mark are never hidden, whatever the filters say.
                if (!client.isPackageMarkChanged(pakage)) {
                    if (filtered(pakage, filters)) {
                        // Removing through the iterator avoids ConcurrentModificationException.
                        // The list must be modifiable.
                        iterator.remove();
                    }
                }
            }
        }

        // 0 sorts by date and 1 by status. Any other stored value keeps the order the client
        // returned.
        int order = prefs.getInt(getString(R.string.pref_order_type), 0);
        switch (order) {
            case 0:
                Collections.sort(ret, Utils.PACKAGE_DATE_COMPARATOR);
                break;

            case 1:
                Collections.sort(ret, Utils.PACKAGE_STATUS_COMPARATOR);
                break;

            default:
                // do nothing
        }
    }

    /**
     * Hides a package if any enabled filter matches it. For example, with flags {true, false,
     * false}, a delivered package is hidden, while an undelivered untraceable or archived one
     * stays.
     */
    private boolean filtered(Package pakage, boolean[] filters) {
        return (filters[FILTER_DELIVERED] && pakage.isDelivered())
                || (filters[FILTER_NON_TRACKABLE] && pakage.isUntraceable())
                || (filters[FILTER_ARCHIVED] && pakage.isArchived());
    }

    @Override
    protected List<Package> getSyncData() {
        return MuambatorClient.getInstance(this).getPackages();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the current adapter, which holds the filtered and sorted list.
        Package pakage = (Package) listViewPackages.getItemAtPosition(info.position);
        menu.setHeaderTitle(pakage.getTrackingNumber());
        menu.add(0, POPUP_MENU_EDIT_TAGS, 0, R.string.popup_menu_edit_tags)
        .setIcon(R.drawable.ic_action_edit);
        menu.add(0, POPUP_MENU_REMOVE, 0, R.string.popup_menu_remove)
        .setIcon(R.drawable.ic_action_discard);
        // Only one of archive or unarchive is offered, chosen by the package's current archived
        // state.
        if (pakage.isArchived()) {
            menu.add(0, POPUP_MENU_UNARCHIVE, 0, R.string.popup_menu_unarchive).setIcon(R.drawable.ic_stat_notify_update);
        } else {
            menu.add(0, POPUP_MENU_ARCHIVE, 0, R.string.popup_menu_archive).setIcon(R.drawable.ic_stat_notify_update);
        }
        if (MuambatorClient.getInstance(this).isPackageMarkChanged(pakage)) {
            menu.add(0, POPUP_MENU_READ, 0, R.string.popup_menu_read)
            .setIcon(R.drawable.ic_action_read);
        }
        // Undelivered packages get "mark delivered". Delivered ones get "unmark" only if
        // isMarkAsDelivered is true, so a delivered package without that mark gets neither option.
        if (! pakage.isDelivered()) {
            menu.add(0, POPUP_MENU_MARK_DELIVERED, 0, R.string.popup_menu_delivered)
            .setIcon(R.drawable.ic_menu_myplaces);
        } else {
            if (pakage.isMarkAsDelivered())
                menu.add(0, POPUP_MENU_UNMARK_DELIVERED, 0, R.string.popup_menu_undelivered )
                .setIcon(R.drawable.ic_menu_myplaces);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The package is looked up again by position, because the menu item carries only its
        // adapter position.
        final Package pakage = (Package) listViewPackages.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case POPUP_MENU_REMOVE:
                showRemovePackageDialog(pakage.getTrackingNumber());
                break;

            case POPUP_MENU_EDIT_TAGS:
                showEditPackageDialog(pakage.getTrackingNumber(), Utils.getTags(pakage));
                break;

            case POPUP_MENU_READ:
                // Clears the mark through the client, then reloads so filters apply again. Filters
                // skip marked packages, so a package kept visible only by its mark can now be
                // hidden.
                MuambatorClient.getInstance(this).removePackageChangeMark(pakage);
                loadData();
                break;
            case POPUP_MENU_MARK_DELIVERED:
                markPackageAsDelivered(pakage.getTrackingNumber(), true);
                break;
            case POPUP_MENU_ARCHIVE:
                archivePackage(pakage.getTrackingNumber(), true);
                break;
            case POPUP_MENU_UNARCHIVE:
                archivePackage(pakage.getTrackingNumber(), false);
                break;
            case POPUP_MENU_UNMARK_DELIVERED:
                markPackageAsDelivered(pakage.getTrackingNumber(), false);
                break;

            default:
                // Returning false lets the framework pass the item on to other handlers.
                handled = false;
        }
        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass adds its own items, including MENU_REFRESH, which is handled below.
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_ADD, MENU_ADD, R.string.menu_add)
        .setIcon(R.drawable.ic_action_new)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, MENU_ALL_READ, MENU_ALL_READ, R.string.menu_allread)
        .setIcon(R.drawable.ic_action_read);

        menu.add(0, MENU_SETTINGS, MENU_SETTINGS, R.string.menu_settings)
        .setIcon(R.drawable.ic_action_settings);

        menu.add(0, MENU_FILTER, MENU_FILTER, R.string.menu_filter)
        .setIcon(android.R.drawable.ic_menu_agenda)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, MENU_SORT, MENU_SORT, R.string.menu_order)
        .setIcon(R.drawable.ic_action_sort_by_size)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The refresh item is not added in this class. It comes from the superclass menu.
            case MENU_REFRESH:
                updatePackages();
                break;
            case MENU_ADD:
                // null for both fields opens an empty add dialog.
                showAddPackageDialog(null, null);
                break;
            case MENU_FILTER:
                showFilterDialog();
                break;
            case MENU_SORT:
                showOrderDialog();
                break;
            case MENU_ALL_READ:
                // Clears every package's change mark, then reloads so filters can now hide
                // formerly marked packages.
                MuambatorClient.getInstance(this).removeAllPackagesChangeMark();
                loadData();
                break;
            case MENU_SETTINGS:
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_filter);

        // The size comes from the items array, but defaults are read from the defaults array by
        // the same index, so the defaults array must be at least as long.
        final boolean[] selected = new boolean[getResources().getStringArray(R.array.menu_filter_items).length];
        String[] filterDefaults = getResources().getStringArray(R.array.menu_filter_defaults);
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        for (int i = 0; i < selected.length; i++) {
            selected[i] = prefs.getBoolean(getString(R.string.pref_filter_type,i), Boolean.parseBoolean(filterDefaults[i]));
        }

        builder.setMultiChoiceItems(R.array.menu_filter_items,
                selected,
                new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Checkbox changes are kept only in this array until OK. Cancel does nothing, so
                // they are dropped.
                selected[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.add_package_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                for (int i = 0; i < selected.length; i++) {
                    editor.putBoolean(getString(R.string.pref_filter_type, i), selected[i]);
                }
                // commit writes synchronously, so the backup and loadData that follow see the new
                // values.
                editor.commit();
                Preferences.backupPreferences(getApplicationContext());
                loadData();
            }
        });
        builder.setNegativeButton(R.string.add_package_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showOrderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_order);

        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A one-element array, so the anonymous listener can update the choice; Java only lets
        // inner classes capture effectively final locals.
        final int selected[] = new int[] { prefs.getInt(getString(R.string.pref_order_type), 0) };

        builder.setSingleChoiceItems(R.array.menu_order_items,
                selected[0],
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        });
        builder.setPositiveButton(R.string.add_package_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                // Stores the chosen position, which applyFiltersAndOrder reads as 0 = date, 1 =
                // status.
                editor.putInt(getString(R.string.pref_order_type), selected[0]);
                editor.commit();
                Preferences.backupPreferences(getApplicationContext());
                loadData();
            }
        });
        builder.setNegativeButton(R.string.add_package_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void removePackage(final String trackingNumber) {
        // The indeterminate progress dialog stays up until onPostExecute dismisses it, on success
        // or failure.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.progress_remove_package,trackingNumber), true);
        new AsyncTask<Void, Void, List<Package>>() {
            @Override
            protected List<Package> doInBackground(Void... params) {
                try {
                    MuambatorClient client = MuambatorClient.getInstance(AbstractPackages.this);
                    client.removePackage(trackingNumber);
                    // The list is refetched after removing so the UI shows the server's state.
                    return client.getPackages();
                } catch (InvalidUserNameOrPassword e) {
                    // On a credential or connection failure, the superclass handler is called from
                    // this worker thread and null is returned, so the current list is left as it
                    // is.
                    onSyncInvalidCredentials();
                } catch (ConnectionException e) {
                    onSyncConnectionException(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Package> result) {
                // A null result means the operation failed; the list is not rebound, but the
                // dialog is still dismissed.
                if (result != null)
                    afterSyncEnd(result);
                dismissDialog(dialog);
            }
        }.execute();
    }

    @Override
    protected List<Package> editPackage(final String trackingNumber, final String tags) throws InvalidUserNameOrPassword, ConnectionException {
        MuambatorClient client = MuambatorClient.getInstance(AbstractPackages.this);
        client.editPackageTags(trackingNumber, tags);
        return client.getPackages();
    }

    void addPackage(final String trackingNumber, final String tags) {
        // Invalid input reopens the add dialog with what the user typed, so they can correct it
        // instead of retyping.
        if (!isTrackingNumberValid(trackingNumber)) {
            Toast.makeText(AbstractPackages.this, getString(R.string.toast_invalid_tracking, trackingNumber), Toast.LENGTH_SHORT).show();
            showAddPackageDialog(trackingNumber, tags);
        } else if (tags.length() == 0) {
            Toast.makeText(AbstractPackages.this, getString(R.string.toast_no_tags, trackingNumber), Toast.LENGTH_SHORT).show();
            showAddPackageDialog(trackingNumber, tags);
        } else {
            // Upper-cased only after validation, which accepts lowercase letters; "ab123456789cd"
            // passes and is sent as "AB123456789CD".
            final String newTrackingNumber = trackingNumber.toUpperCase();
            final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.progress_add_package,newTrackingNumber), true);
            new AsyncTask<Void, Void, List<Package>>() {
                @Override
                protected List<Package> doInBackground(Void... params) {
                    try {
                        MuambatorClient client = MuambatorClient.getInstance(AbstractPackages.this);
                        client.addPackage(newTrackingNumber, tags);
                        return client.getPackages();
                    } catch (InvalidUserNameOrPassword e) {
                        onSyncInvalidCredentials();
                    } catch (ConnectionException e) {
                        // Toasts and the busy indicator need the UI thread, and doInBackground
                        // runs on a worker thread. null is still returned, so onPostExecute skips
                        // rebinding.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setBusyIndicator(false);
                                Toast.makeText(AbstractPackages.this, getString(R.string.toast_add_package_error, newTrackingNumber), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Package> result) {
                    if (result != null)
                        afterSyncEnd(result);
                    dismissDialog(dialog);
                }
            }.execute();
        }

    }

    /**
     * Accepts exactly 13 characters: two letters, nine digits (indexes 2 to 10), then two letters.
     * "AB123456789CD" passes; "AB12345678XCD" fails at index 10. Character.isLetter and isDigit
     * also accept non-ASCII letters and digits, and a null argument throws.
     */
    protected final boolean isTrackingNumberValid(String trackingNumber) {
        boolean valid = false;
        if (trackingNumber.length() == 13) {
            if (Character.isLetter(trackingNumber.charAt(0)) && Character.isLetter(trackingNumber.charAt(1))) {
                for (int i = 2; i < 11; i++) {
                    if (!Character.isDigit(trackingNumber.charAt(i))) {
                        return valid;
                    }
                }
                valid = Character.isLetter(trackingNumber.charAt(11)) && Character.isLetter(trackingNumber.charAt(12));
            }
        }
        return valid;
    }

    private void showAddPackageDialog(String trackingNumber, String tags) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_package_title));

        LayoutInflater li = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.add_package, (ViewGroup) findViewById(R.id.addPackageRoot));
        // The subclass hook runs before setView and before the fields are filled, so it can adjust
        // the inflated layout first.
        onOpenAddPackageDialog(layout);
        builder.setView(layout);
        final EditText trackingText = (EditText) layout.findViewById(R.id.addPackageTracking);
        // Pre-fills the fields when the dialog is reopened after a failed validation.
        if (trackingNumber != null) {
            trackingText.setText(trackingNumber);
        }
        final EditText tagsText = (EditText) layout.findViewById(R.id.addPackageTags);
        if (tags != null) {
            tagsText.setText(tags);
        }

        builder.setPositiveButton(R.string.add_package_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // addPackage may reopen a new dialog, and its network work is asynchronous.
                // onCloseAddPackageDialog therefore runs before either finishes.
                addPackage(trackingText.getText().toString(), tagsText.getText().toString());
                onCloseAddPackageDialog();
            }
        });
        builder.setNegativeButton(R.string.add_package_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCloseAddPackageDialog();
            }
        });
        AlertDialog addPackageDialog = builder.create();
        addPackageDialog.show();
    }

    /**
     * No-op hooks that subclasses may override; they run when the add dialog opens and when either
     * of its buttons is pressed.
     */
    protected void onOpenAddPackageDialog(View layout) {
        // do nothing
    }

    protected void onCloseAddPackageDialog() {
        // do nothing
    }

}
