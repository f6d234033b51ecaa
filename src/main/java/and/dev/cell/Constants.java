/*
 * Two license key strings, implicitly public, static and final as interface fields.
 */
package and.dev.cell;

public interface Constants {
	String BACKWARD_LICENSE_KEY = "YOUR_BACKWARD_LICENSE_KEY";
	String LICENSE_KEY = "YOUR_LICENSE_KEY";
}
