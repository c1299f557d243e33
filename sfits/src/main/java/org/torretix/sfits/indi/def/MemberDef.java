/*
 * Holds a member's name and an optional label. Both are plain mutable fields, and either may stay
 * null when the matching constructor or setter is not used.
 */
package org.torretix.sfits.indi.def;

public class MemberDef {
	private String memberName;
	@Deprecated
	private String label;
	
	public MemberDef(String memberName) {
		this.memberName = memberName;
	}
	
	public MemberDef(String memberName, String label) {
		this.memberName = memberName;
		this.label = label;
	}

	public MemberDef() {
		
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
