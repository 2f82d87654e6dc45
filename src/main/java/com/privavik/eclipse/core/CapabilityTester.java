package com.privavik.eclipse.core;

import com.privavik.eclipse.core.util.Util;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Property tester whose result depends only on the single argument. The receiver, property and
 * expected value are ignored.
 */
public class CapabilityTester extends PropertyTester {

	/**
	 * Tests the receiver.
	 * 
	 * @param theReceiver
	 *            the receiver of the property test; typically expected to be an
	 *            adaptable
	 * @param theProperty
	 *            the property to test
	 * @param theArgs
	 *            additional arguments to use while performing the test; may be
	 *            empty
	 * @param theExpectedValue
	 *            the expected value of the property; possibly <code>null</code>.
	 *            The type of the expected value must match the type of the
	 *            property as declared in the property testers schema definition.
	 * @return returns the result
	 */
	public boolean test(Object theReceiver, String theProperty, Object[] theArgs,
			Object theExpectedValue) {
		// Exactly one String argument, the activity ID, is accepted. Any other count or type is
		// logged and tests false.
		if (theArgs.length == 1 && theArgs[0] instanceof String) {
			return Util.isCapabilityEnabled((String) theArgs[0]);
		}
		CommonCore.getDefault().log(getClass().getName() + " expects activity ID as argument."); //$NON-NLS-1$
		return false;
	}

}
