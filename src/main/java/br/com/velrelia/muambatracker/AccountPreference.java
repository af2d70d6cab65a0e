/*
 * Settings entry that edits the account username and password in one dialog. The summary shows the
 * stored username, both when the entry is attached and after a confirmed edit. When the dialog is
 * bound, its fields are filled from the shared preferences. On OK both values are written through
 * getEditor and committed only if shouldCommit allows it. Cancelling leaves what is stored
 * unchanged.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class AccountPreference extends DialogPreference {
	private EditText userEdit;
	private EditText passEdit;
	
	public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.account_preference);
    }

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		String user = getPreferenceManager().getSharedPreferences().getString(getContext().getString(R.string.pref_account_username), "");
    	setSummary(user);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		TextView createAccount = (TextView) view.findViewById(R.id.settingsCreateAccount);
		// Wraps the label's existing text in a link to the registration page, and
		// LinkMovementMethod makes taps on it open the link.
		createAccount.setText(Html.fromHtml("<a href=\"http://muambator.com.br/perfil/registre-se/\">" + createAccount.getText() + "</a>"));
		createAccount.setMovementMethod(LinkMovementMethod.getInstance()); 
		
		userEdit = (EditText) view.findViewById(R.id.settingsUsername);
		String user = getPreferenceManager().getSharedPreferences().getString(getContext().getString(R.string.pref_account_username), "");
    	userEdit.setText(user);
    	
    	passEdit = (EditText) view.findViewById(R.id.settingsPassword);
		String pass = getPreferenceManager().getSharedPreferences().getString(getContext().getString(R.string.pref_account_password), "");
    	passEdit.setText(pass);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			String user = userEdit.getText().toString();
			setSummary(user);
			SharedPreferences.Editor editor = getEditor();
			editor.putString(getContext().getString(R.string.pref_account_username), user);
			editor.putString(getContext().getString(R.string.pref_account_password), passEdit.getText().toString());
			if(shouldCommit())
				editor.commit();
    	}
		
	}
}
