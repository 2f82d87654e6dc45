/*
 * Runs JDT code completion for a snippet through an evaluation context and returns the proposals a
 * ResultGatherer collects. It returns an empty set when the context is null, when
 * Util.isNullOrEmpty rejects the snippet, or when completion throws.
 */
package com.privavik.eclipse.core.ui.contentassist;

import com.privavik.eclipse.core.CommonCore;
import com.privavik.eclipse.core.util.Util;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.eval.IEvaluationContext;

public final class AssistUtils {
	public static Collection getProposals(String codeSnippet, int location, int startPos, IEvaluationContext evalContext, int insertMode) {
		if (evalContext != null && !Util.isNullOrEmpty(codeSnippet)) {
			try {
				ResultGatherer collector = new ResultGatherer(startPos, insertMode);
				evalContext.codeComplete(codeSnippet, location, collector);
				return collector.getProposals();
			} catch (JavaModelException e) {
				CommonCore.getDefault().log(e);
			}
		}
		// A JavaModelException has been logged by this point, so callers never get null and need
		// no error handling.
		return Collections.emptySet();
	}
	
	private AssistUtils() {
		// no-op
	}
}
