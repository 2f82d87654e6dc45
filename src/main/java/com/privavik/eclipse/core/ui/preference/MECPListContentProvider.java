/*
 * Checks that installed plugin bundles are signed by a certificate whose public key matches one of
 * two RSA keys embedded as hex, and halts the application if not. The no-argument
 * verifyJarSignatures runs the array overload on signedPluginIDs. That overload tests each id
 * against both keys through the protected per-key overload, which gets the bundle's certificate
 * chains from the framework's CertificateVerifierFactory service and returns an OK or ERROR
 * Status. On an ERROR summary a modal dialog is shown on a newly created display and the process
 * exits with -1.
 */
package com.privavik.eclipse.core.ui.preference;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.internal.provisional.verifier.CertificateChain;
import org.eclipse.osgi.internal.provisional.verifier.CertificateVerifier;
import org.eclipse.osgi.internal.provisional.verifier.CertificateVerifierFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MECPListContentProvider {
	/**
	 * Bundle ids checked at startup; each must pass against at least one of the embedded keys.
	 */
	public static final String[] signedPluginIDs = new String[] {
			"com.privavik.eclipse.core", };

	private static final String myEclipsePublicKeyHex = "30819f300d06092a864886f70d010101050003818d0030818902818100b68f5c4842bc07f6903c583e6f899c3c35e48c688f5a989f7564e43cebf7195439a126cd0a638147f1f98d6817d5f2c89f5b66850080d654a5dafe9bbbf99eaff0322164d2f80b15a9521dde609301e166a6c2250e9289f8c908eb22bfd3e563cee57ad45250e18872670e415364a8f441eb88e9ab3d402b8a02d1d31dbce4690203010001";
	private static final String privavikPublicKeyHex = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100b731ce4f1b036e120cd44d61178e7ffb47e6875a0ab007000f8d7502aa0c52982bdb0b588caf434dff38a7d85d4f51bb73d8bd9fbcde11908fb1095d860afa3a681fd0dd6eb39e858dd43c3d2bad5641464fb1fa595b7682ac490b0d88d8ebc11f7569cafef2d817a9fe0cc43b556571adfb6106fd827d2a56179daa223ed7b5f53ebb34111bd52a15d5adafa6ed547d65685a7ed26495a89d8afe4a5c3cfa8961f58aa0994e64048c02ab22ac6a5e53e5895eccc5a9a5c969bce15cee275fcaab1e62be6ba9770c0cf2cfb723e7ff6da3b428e7210cfca19eeba19d4254bf30f13653d328816788ada1c555be469f9c70211943375a576b0841bccb066904790203010001";

	/**
	 * Returns OK only when the bundle is signed, its first chain's isTrusted is true, and that
	 * chain's first certificate carries the given key. Any exception on the way, such as a missing
	 * bundle, an absent service or an empty chain array, becomes an ERROR status instead of
	 * propagating.
	 */
	protected Status verifyJarSignatures(String thePluginId,
			String thePublicKeyHex) {
		boolean isSigned = false;
		boolean isTrusted = false;
		boolean isOurKey = false;

		Bundle core = Platform.getBundle(thePluginId);

		BundleContext bundleContext = null;
		ServiceReference certRef = null;

		try {
			// The hex text is decoded to bytes and parsed as an X.509 SubjectPublicKeyInfo;
			// malformed hex or key data throws into the catch.
			PublicKey impl = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
					Hex.decodeHex(thePublicKeyHex.toCharArray())));
			bundleContext = core.getBundleContext();
			certRef = bundleContext
					.getServiceReference(CertificateVerifierFactory.class
							.getName());
			CertificateVerifierFactory certFactory = (CertificateVerifierFactory) bundleContext
					.getService(certRef);

			CertificateVerifier verifier = certFactory.getVerifier(core);
			CertificateChain[] certChains = verifier.getChains();
			// Only the first chain is examined; an empty array throws here and yields an ERROR
			// status.
			CertificateChain chain = certChains[0];
			Certificate[] certs = chain.getCertificates();

			verifier.checkContent();
			isSigned = verifier.isSigned();
			isTrusted = chain.isTrusted();
			// Comparing with the chain's first certificate ties the signature to the embedded key
			// rather than to any key in the chain.
			isOurKey = (certs[0].getPublicKey().equals(impl));

			return (isSigned && isTrusted && isOurKey) ? new Status(
					IStatus.OK, thePluginId,
					"Signature chain is valid and from Privavik.") : new Status(
					IStatus.ERROR, thePluginId,
					"Signature chain is not valid or is not from Privavik. MyEclipse features will not start with an unsigned installation.", new SecurityException("No trusted certificate chain used for signing."));

		} catch (Throwable e) {
			// Other failures are replaced by a generic SecurityException, so the message ends with
			// that exception's text, not the original cause's.
			if (!(e instanceof SecurityException))
				e = new SecurityException(
						"No trusted certificate chain used for signing.");
			return new Status(
					IStatus.ERROR,
					thePluginId,
					"The signature chain used to sign MyEclipse is either not valid or does not belong to Privavik. MyEclipse features will not start with an unsigned installation.  Reason: "
							+ e.getLocalizedMessage(), e);
		} finally {
			// Releases the service reference on every path, including error returns, whenever it
			// was obtained.
			if (bundleContext != null && certRef != null)
				bundleContext.ungetService(certRef);
		}
	}

	/**
	 * Both keys are tried for each id, and the second key's result wins when both pass. The first
	 * id that fails both stops the loop and returns the second key's error; otherwise the last
	 * id's passing status is returned. For example, ids {a, b} where a passes only the first key
	 * and b passes neither return b's error for the second key.
	 */
	public Status verifyJarSignatures(String[] thePluginIdArray) {
		Status summaryStatus = null;
		for (int pluginIdNdx = 0; pluginIdNdx < thePluginIdArray.length; pluginIdNdx++) {
			String curPluginId = thePluginIdArray[pluginIdNdx];
			Status myEclipseStatus = verifyJarSignatures(curPluginId,
					myEclipsePublicKeyHex);
			Status privavikStatus = verifyJarSignatures(curPluginId,
					privavikPublicKeyHex);
			if (privavikStatus.isOK())
				summaryStatus = privavikStatus;
			else if (myEclipseStatus.isOK())
				summaryStatus = myEclipseStatus;
			else {
				summaryStatus = privavikStatus;
				break;
			}
		}
		return summaryStatus;
	}

	public void verifyJarSignatures() {
		final Status coreSigned = verifyJarSignatures(signedPluginIDs);

		if (!coreSigned.isOK()) {
			final Display errDisplay = PlatformUI.createDisplay();
			// syncExec runs the dialog on the display's thread and blocks the caller until it
			// finishes.
			errDisplay.syncExec(new Runnable() {
				public void run() {
					MessageDialog shutdownDialog = new MessageDialog(
							new Shell(errDisplay, SWT.NONE),
							"MyEclipse Security Alert", null,
							"SECURITY ALERT:  INTEGRITY CHECK ERROR\n\n"
									+ "This product did not pass the MyEclipse integrity check.  This security check is a "
									+ "prerequisite for launch of MyEclipse.  Please reinstall MyEclipse and try again.\n\n"
									+ "Specific Error: "
									+ coreSigned.getMessage() + "\n\n"
									+ "For additional assistance contact support@product-help.example",
							MessageDialog.ERROR, new String[] { "Quit" }, 0);
					// Queued before open, so once the display runs it the process waits 15000 ms
					// and exits with -1 even if Quit is never pressed.
					errDisplay.asyncExec(new Runnable() {
						public void run() {
							try {
								Thread.sleep(15000);
							} catch (InterruptedException ie) {
								// ignore
							}
							System.exit(-1);
						}
					});
					shutdownDialog.open();
					// open blocks until the dialog closes, so pressing Quit or closing the window
					// exits here.
					System.exit(-1);
				}
			});
		}
	}
}
