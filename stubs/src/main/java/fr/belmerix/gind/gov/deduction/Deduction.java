package fr.belmerix.gind.gov.deduction;

/**
 * Stand-in for the platform's deduction service interface; the assistant calls none of its
 * operations.
 */
public interface Deduction {
}
