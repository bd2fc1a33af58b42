/*
 * Declares a model type with no fields or methods of its own.
 */
package tv.torsatec.rendezvous.models;

public class ScheduledAlert {
	
}
