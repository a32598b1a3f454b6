// Stand-in for JourneyMap's ShapeProperties: how a shape's outline and fill are drawn.
package journeymap.api.v2.client.model;

/**
 * This stub stores the values it is given but has no getters, unlike JourneyMap's ShapeProperties.
 */
public class ShapeProperties {
	private float strokeWidth;
	private int strokeColor;
	private float strokeOpacity;
	private int fillColor;
	private float fillOpacity;

	public ShapeProperties setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public ShapeProperties setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public ShapeProperties setStrokeOpacity(float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
		return this;
	}

	public ShapeProperties setFillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public ShapeProperties setFillOpacity(float fillOpacity) {
		this.fillOpacity = fillOpacity;
		return this;
	}
}
