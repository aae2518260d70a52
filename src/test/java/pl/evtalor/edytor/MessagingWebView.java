package pl.evtalor.edytor;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: Robolectric's WebView posts no message to the page and makes no print adapter.
 * This one keeps the last message posted to the page and the name printed.
 */
@Implements(WebView.class)
public class MessagingWebView extends ShadowWebView {
	WebMessage posted;
	Uri origin;
	String printed;

	@Implementation
	protected void postWebMessage(WebMessage message, Uri targetOrigin) {
		posted = message;
		origin = targetOrigin;
	}

	@Implementation
	protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
		printed = name;
		return new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
					LayoutResultCallback callback, Bundle extras) {
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal signal,
					WriteResultCallback callback) {
			}
		};
	}
}
