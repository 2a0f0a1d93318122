package anon.tor.ordescription;

/**
* Marks a class that works on OR attributes.
*/

public interface ORAttributes {
}
