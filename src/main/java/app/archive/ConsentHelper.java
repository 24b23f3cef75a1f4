/*
 * Checks the consent strings stored under IABTCF_ keys in the app's default shared preferences,
 * and keeps asking again while grants are missing. requestConsentInfo starts the chain: when it
 * succeeds, the callback from createDismissListener goes to b3.f_2.b, and that callback calls
 * showConsentForm whenever hasFullConsent still fails. showConsentForm passes the callback from
 * createConsentCallback to the object it receives, and that callback falls back to
 * showConsentDialog. In the dialog, the consent button loops back to showConsentForm, close
 * finishes the activity, and purchase defers to ImgActivity.
 */
package app.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.veltazo.comicscreen.ImgActivity;
import com.veltazo.comicscreen.R;

public abstract class ConsentHelper {



	/**
	 * Each string is read as '0'/'1' characters, where position id-1 holds the grant for that id.
	 * Purpose 1 needs its purpose bit plus vendor 755's consent bit. After that, each id in
	 * required_vendorConsents is looked up in the purpose strings and passes through either
	 * legitimate interest or consent. Missing keys read as empty strings, so every check fails and
	 * the result is false.
	 */
	private static boolean hasFullConsent(final Context context) {
		boolean result = true;
		String purpose_consent_key = "IABTCF_PurposeConsents";
		String vendor_consent_key = "IABTCF_VendorConsents";
		String legitimate_interest_vendors = "IABTCF_VendorLegitimateInterests";
		String legitimate_interest_purposes = "IABTCF_PurposeLegitimateInterests";
		int google_vendor_id = 755;

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Get consent strings if available
		String purposeConsent = prefs.getString(purpose_consent_key, "");
		String vendorConsent = prefs.getString(vendor_consent_key, "");
		String vendorInterests = prefs.getString(legitimate_interest_vendors, "");
		String purposeInterests = prefs.getString(legitimate_interest_purposes, "");

		// Check vendor and purpose consent
		boolean googleAllowedPurposeConsent = isConsentGranted(vendorConsent, google_vendor_id);
		boolean googleAllowedPurposeLI = isConsentGranted(vendorInterests, google_vendor_id);

		// Purpose 1 requires explicit consent
		int[] required_purposeConsents = { 1 };
		result = allPurposesConsented(required_purposeConsents, purposeConsent, googleAllowedPurposeConsent);

		// The other purposes may rely on either consent or legitimate interest
		if (result == true) {
			int[] required_vendorConsents = { 2, 7, 9, 10 };
			result = allVendorsAllowed(required_vendorConsents, purposeConsent, purposeInterests,
									googleAllowedPurposeConsent, googleAllowedPurposeLI);
		}
		return result;
	}
	/**
	 * On a null error, the callback rechecks consent and calls showConsentForm again while any
	 * grant is missing, so the cycle repeats until hasFullConsent passes. A non-null error is only
	 * logged, and the cycle ends there.
	 */
	private static b3.b_2.a_2 createDismissListener(final Activity activity) {
		b3.b_2.a_2 dis = new b3.b_2.a_2() {
			@Override
			public void a(b3.e_2 cerror) {
				if (cerror != null) {
					// Consent form dismissed with error
					Log.e("debug GDPR", "onConsentFormDismissed: error " + String.format("%s: %s", cerror.a(), cerror.b()));
				} else {
					// Consent form dismissed with success
					if (hasFullConsent(activity) == false) {
						// Load and show the consent form again
						showConsentForm(activity);
					}
				}
			}
		};
		return dis;
	}
	/**
	 * Unlike the dismiss listener, this callback falls back to showConsentDialog, and it ignores a
	 * non-null error completely.
	 */
	private static b3.b_2.a_2 createConsentCallback(final Activity activity) {
		b3.b_2.a_2 ccb = new b3.b_2.a_2() {
			@Override
			public void a(b3.e_2 cerror) {
				if (cerror == null && hasFullConsent(activity) == false) {
					// Ask for consent again on a simple Alert Dialog
					showConsentDialog(activity);
				}
			}
		};
		return ccb;
	}
	/**
	 * Example: with vendorId 755 the string needs at least 755 characters, and index 754 must be
	 * '1'. A shorter string, including an empty one, counts as not granted. vendorId must be at
	 * least 1.
	 */
	private static boolean isConsentGranted(final String consent, final int vendorId) {
		return consent.length() >= vendorId && consent.charAt(vendorId - 1) == '1';
	}
	/**
	 * Returns false at the first purpose whose bit is not '1'. A false vendor flag makes any
	 * non-empty list fail, and an empty array yields true.
	 */
	private static boolean allPurposesConsented(final int[] purposes, final String purposeConsent, final boolean googleAllowedPurposeConsent) {
		boolean result = true;

		for (int p : purposes) {
			if (isConsentGranted(purposeConsent, p) == false || googleAllowedPurposeConsent == false) {
				result = false;
				break;
			}
		}
		return result;
	}
	/**
	 * For each id, legitimate interest is tried first and consent second. One id that meets
	 * neither stops the loop with false.
	 */
	private static boolean allVendorsAllowed(final int[] vendorIds, final String purposeConsent, final String purposeInterests,
										final boolean googleAllowedPurposeConsent, final boolean googleAllowedPurposeLI) {
		boolean result = true;

		for (int v : vendorIds) {
			boolean vendorCond = isConsentGranted(purposeInterests, v) && googleAllowedPurposeLI;

			if (vendorCond == false) {
				vendorCond = isConsentGranted(purposeConsent, v) && googleAllowedPurposeConsent;
				if (vendorCond == false) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Only the success listener moves the chain forward; a failed update is only logged.
	 */
	public static void requestConsentInfo(final Activity activity) {
		// Debug settings are built but not passed to the request
		new b3.a_2.a_3(activity).a();

		b3.d_2 params = new b3.d_2.a_2().a();

		b3.c_2 cfl = b3.f_2.a(activity);

		b3.c_2.b_2 cis = new b3.c_2.b_2() {
			@Override
			public void a() {
				b3.b_2.a_2 cfll = createDismissListener(activity);

				b3.f_2.b(activity, cfll);
			}
		};
		b3.c_2.a_2 cif = new b3.c_2.a_2() {
			@Override
			public void a(b3.e_2 cerror) {
				// Error occured
				Log.e("debug GDPR", "onConsentInfoUpdateFailure: " + String.format("%s: %s",cerror.a(), cerror.b()));
			}
		};
		cfl.a(activity, params, cis, cif);
	}
	/**
	 * Because the dialog is not cancelable, it stays up until a button handles it. The hint is
	 * appended after the main line at 85% size, in the theme's secondary text colour.
	 */
	public static void showConsentDialog(final Activity activity) {
		SpannableStringBuilder sb = new SpannableStringBuilder("Please provide your consent or proceed with a subscription purchase to continue using the app.\n");
		// Set the color from the theme
		int textColor = FileUtils.getThemeColorData(activity, android.R.attr.textColorSecondary);
		SpannableStringBuilder consentHint = new SpannableStringBuilder("(Your personal file data will not be stored or used in any form)");
		consentHint.setSpan(new RelativeSizeSpan(0.85f), 0, consentHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		consentHint.setSpan(new ForegroundColorSpan(textColor), 0, consentHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(consentHint);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(sb)
				.setCancelable(false)
				.setPositiveButton("consent", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showConsentForm(activity);
					}
				})
				.setNeutralButton("close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				})
				.setNegativeButton("purchase", null);

		AlertDialog dialog = builder.create();
		dialog.show();

		// The negative button's listener is replaced after show(), because getButton has nothing
		// to return before then. Replacing it also stops a tap from dismissing the dialog
		// automatically. The dialog closes only when ImgActivity.ensureStorageAccess runs the
		// Runnable, and on any other activity the tap does nothing.
		Button buyButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (activity instanceof ImgActivity) {
					((ImgActivity)activity).ensureStorageAccess(false, new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * The success listener hands the received b3.b_2 object the activity and a fresh callback; the
	 * failure listener is empty, so no further prompt follows.
	 */
	private static void showConsentForm(final Activity activity) {

		b3.f_2.b_2 cfsl = new b3.f_2.b_2() {
			@Override
			public void b(b3.b_2 form) {
				b3.b_2.a_2 ccb = createConsentCallback(activity);
				form.a(activity, ccb);
			}
		};

		// Load failures are ignored
		b3.f_2.a_2 cffl = new b3.f_2.a_2() {
			@Override
			public void a(b3.e_2 cerror) {
			}
		};

		b3.f_2.c(activity, cfsl, cffl);
	}

}
