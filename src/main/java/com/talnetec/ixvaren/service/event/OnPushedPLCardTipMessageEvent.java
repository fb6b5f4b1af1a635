/*
 * Event object that carries one PersonalLetter; the letter can be swapped later through the
 * setter.
 */
package com.talnetec.ixvaren.service.event;

import com.talnetec.ixvaren.model.PersonalLetter;

public class OnPushedPLCardTipMessageEvent {
	private PersonalLetter pl;

	
	public OnPushedPLCardTipMessageEvent(PersonalLetter pl) {
		this.pl = pl;
	}

	public PersonalLetter getPl() {
		return pl;
	}

	public void setPl(PersonalLetter pl) {
		this.pl = pl;
	}
}
