package com.telvorio.appointik.models;

/**
 * Frequent Instruction class represents the frequent instruction for doctors.
 */
public class FrequentInstruction {

    /**
     * The key and the text are independent. equals is not overridden, so two entries with the same
     * key are not equal and duplicates go undetected here.
     */
    private String mInstructionKey, mInstruction;

    /**
     * Default constructor.
     */
    public FrequentInstruction() {

    }

    /**
     * Constructor to initialise the field values.
     */
    public FrequentInstruction(String instructionKey, String instruction) {
        // Both values are stored as passed, so null or empty text is accepted.
        this.mInstructionKey = instructionKey;
        this.mInstruction = instruction;
    }

    /**
     * Get the key for each frequent instruction.
     */
    public String getInstructionKey() {
        return mInstructionKey;
    }

    /**
     * Set the key for each frequent instruction.
     */
    public void setInstructionKey(String instructionKey) {
        this.mInstructionKey = instructionKey;
    }

    /**
     * Get the instruction name.
     */
    public String getInstruction() {
        return mInstruction;
    }

    /**
     * Set the instruction name.
     */
    public void setInstruction(String instruction) {
        this.mInstruction = instruction;
    }
}
