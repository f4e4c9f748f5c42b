/*
 * Fieldless element type for Pckagent's docagent list.
 */
package by.telvavan.udfl.model;

public class Docagent {

}
