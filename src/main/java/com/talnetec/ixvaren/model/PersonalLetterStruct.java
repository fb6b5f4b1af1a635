/*
 * Holds a PLMessage and a PersonalLetter together as one value; both are stored as given, with no
 * null checks, and either can be replaced through its setter.
 */
package com.talnetec.ixvaren.model;

/**
 * 用于收集发送私信时候的相关参数
 */
public class PersonalLetterStruct extends BaseModel {

    private PLMessage mPLMessage;
    private PersonalLetter mPersonalLetter;

    public PersonalLetterStruct(PLMessage mPLMessage, PersonalLetter mPersonalLetter) {
        this.mPLMessage = mPLMessage;
        this.mPersonalLetter = mPersonalLetter;
    }

    public PLMessage getPLMessage() {
        return mPLMessage;
    }

    public void setPLMessage(PLMessage mPLMessage) {
        this.mPLMessage = mPLMessage;
    }

    public PersonalLetter getPersonalLetter() {
        return mPersonalLetter;
    }

    public void setPersonalLetter(PersonalLetter mPersonalLetter) {
        this.mPersonalLetter = mPersonalLetter;
    }
}
