/*
 * Links a product id to a content id and a message id, either of which may be null, and gives the
 * link a sequence number. It maps JSON keys to columns, and unlike the other records it does not
 * extend BaseElement, so it has no id of its own.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

public class ProductAssignment {

	@SerializedName("ProductId")
	@Column("productid")
	public Integer productId;

	@SerializedName("GeoContentId")
	@Column("contentid")
	public Integer contentId;

	@SerializedName("MessageId")
	@Column("messageid")
	public Integer messageId;

	@SerializedName("Sequence")
	@Column("sequence")
	public Integer sequence;

	@Override
	public String toString() {
		return "ProductAssignment{" +
				"contentId=" + contentId +
				", messageId=" + messageId +
				", productId=" + productId +
				", sequence=" + sequence +
				'}';
	}
}
