/*
 * Ties each build phase to the server phase, notice phase and commons Phase it runs against, and
 * prints them as a multi-line diagnostic dump. The dump also includes the current memory strategy
 * and the JVM heap limit.
 */
package com.linecorp.bravo.infra.model;

import com.linecorp.bravo.core.MemoryStrategy;

import java.text.DecimalFormat;

import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.notice.model.LineNoticePhase;

public enum BuildPhase {
	
	/**
	 * ALPHA uses ServerPhase.BETA, not ServerPhase.ALPHA. STAGE pairs release server and notice
	 * phases with a beta commons phase.
	 */
	ALPHA(ServerPhase.BETA, LineNoticePhase.BETA, Phase.BETA),
	BETA(ServerPhase.BETA, LineNoticePhase.BETA, Phase.BETA),
	STAGE(ServerPhase.RELEASE, LineNoticePhase.REAL, Phase.BETA),
	REAL(ServerPhase.RELEASE, LineNoticePhase.REAL, Phase.RELEASE);
	
	public ServerPhase serverPhase;
	
	public LineNoticePhase lineNoticePhase;
	
	public Phase nStatePhase;
	
	private BuildPhase(ServerPhase serverPhase, LineNoticePhase lineNoticePhase, Phase nStatePhase) {
		this.serverPhase = serverPhase;
		this.lineNoticePhase = lineNoticePhase;
		this.nStatePhase = nStatePhase;
	}
	
	@Override
	public String toString() {
		// Groups digits, so a heap limit of 268435456 bytes prints as 268,435,456 (the separator
		// follows the default locale).
		DecimalFormat df = new DecimalFormat("#,###");
		StringBuilder sb = new StringBuilder();
		sb.append("\nMemoryStrategy = ").append(MemoryStrategy.strategy);
		sb.append("\nMaxMemory = ")
		  .append(df.format(Runtime.getRuntime().maxMemory()));
		// super.toString() yields the constant's name; calling this.toString() here would recurse
		// forever.
		sb.append("\nBuildPhase = ").append(super.toString());
		sb.append("\nServerPhase = ").append(serverPhase);
		sb.append("\nLAN = ").append(lineNoticePhase);
		sb.append("\nnState = ").append(nStatePhase);
		return sb.toString();
	}
	
}
