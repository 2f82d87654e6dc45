package com.privavik.eclipse.core.ui.contentassist;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;

/**
 * Collects the completions of a snippet as text proposals placed in the document: a proposal's
 * offset is the snippet's start position plus its replace start. With insertMode 0 a proposal
 * replaces the range up to the cursor; with any other mode it overwrites the whole token.
 */
public class ResultGatherer extends CompletionRequestor {

	private final int startPos;

	private final int insertMode;

	private final Collection proposals = new ArrayList();

	public ResultGatherer(int theStartPos, int theInsertMode) {
		this.startPos = theStartPos;
		this.insertMode = theInsertMode;
	}

	public void accept(CompletionProposal proposal) {
		String completion = new String(proposal.getCompletion());
		int start = proposal.getReplaceStart();
		// the completion location is the character before the cursor
		int end = insertMode == 0 ? Math.min(proposal.getReplaceEnd(), proposal.getCompletionLocation() + 1)
				: Math.max(proposal.getReplaceEnd(), proposal.getTokenEnd());
		proposals.add(new org.eclipse.jface.text.contentassist.CompletionProposal(completion, startPos + start,
				end - start, completion.length()));
	}

	public Collection getProposals() {
		return proposals;
	}
}
