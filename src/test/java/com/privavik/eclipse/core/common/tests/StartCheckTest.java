package com.privavik.eclipse.core.common.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.eclipse.core.ui.preference.MECPListContentProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/**
 * The start job: the integrity check refuses this unsigned build.
 */
public class StartCheckTest {

	@Test
	public void unsignedInstallIsRefused() {
		Status status = new MECPListContentProvider().verifyJarSignatures(MECPListContentProvider.signedPluginIDs);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getException() instanceof SecurityException);
	}
}
