/*
 * Holds one kiosk menu entry as read from JSON and stored in a table row, and passes it between
 * Android components as a Parcelable. Two nested enums turn the numeric ids of the menu and of the
 * entry kind into constants and back. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. Null ids and null enums are written as 0, and the reader turns 0 back
 * into null. CREATOR is what Android uses to rebuild an item from a parcel.
 */
package de.norvifen.kiosk.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class MenuItem extends BaseElement implements Parcelable {
	
	/**
	 * Which menu an entry belongs to, with ids 1 to 4. No constant has id 0, which leaves 0 free
	 * for the parcel code to mark a missing type.
	 */
	public enum MenuType {
		BOTTOM(1), STARTMENU(2), LAUNCHMENU(3), WELCOME(4);
		
		private int id;
		
		MenuType(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Scans the constants in declaration order and returns the one whose id matches. An id
		 * outside 1 to 4, such as 0 or 5, throws IllegalArgumentException instead of returning
		 * null.
		 */
		public static MenuType getById(int id) {
			return Stream.of(MenuType.values())
					.filter(menuType -> Objects.equals(menuType.id, id))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No MenuType found for id: " + id));
		}
	}
	
	/**
	 * The kind of action an entry triggers, with ids 1 to 10. As in MenuType, no constant has id
	 * 0.
	 */
	public enum MenuItemType {
		RATING(1), MAP(2), ECARD(3), TAXI(4), WEBSITE(5), CONTENT(6), APP(7), START(8), INFOMAX(9), MENU(10);
		
		private int id;
		
		MenuItemType(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Uses the same lookup as MenuType.getById: an unknown id such as 11 throws instead of
		 * returning null.
		 */
		public static MenuItemType getById(int id) {
			return Stream.of(MenuItemType.values())
					.filter(menuItemType -> Objects.equals(menuItemType.id, id))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No MenuItemType found for id: " + id));
		}
	}
	
	@SerializedName("Name")
	@Column("name")
	@Translatable
	public String name;
	
	@SerializedName("IconSymbol")
	@Column("icon")
	public String icon;
	
	@SerializedName("MenuTypeId")
	@Column("menutypeid")
	public MenuType menuType;
	
	@SerializedName("MenuItemTypeId")
	@Column("menuitemtypeid")
	public MenuItemType menuItemType;
	
	@SerializedName("AppName")
	@Column("appname")
	public String appName;
	
	@SerializedName("Parameter1")
	@Column("parameter1")
	public String parameter1;
	
	@SerializedName("Parameter2")
	@Column("parameter2")
	public String parameter2;
	
	@SerializedName("Parameter3")
	@Column("parameter3")
	public String parameter3;
	
	@SerializedName("ParentId")
	@Column("parentid")
	public Long parentId;
	
	@SerializedName("Sequence")
	@Column("sequence")
	public int sequence;
	
	@SerializedName("CategoryId")
	@Column("categoryid")
	public Long categoryId;
	
	/**
	 * The JSON key GeoContentId and the column contentitemid hold this same value under different
	 * names.
	 */
	@SerializedName("GeoContentId")
	@Column("contentitemid")
	public Long contentItemId;
	
	@SerializedName("GeoContentSortingId")
	@Column("contentitemsortingid")
	public Integer contentItemSortingId;
	
	@SerializedName("TargetMenuItemId")
	@Column("targetmenuitemid")
	public Long targetMenuItemId;
	
	@SerializedName("Website")
	@Column("website")
	public String website;
	
	/**
	 * This count, childrenCount and imageFile have no JSON or column mapping. They keep their
	 * defaults until code sets them, and the parcel code copies them.
	 */
	public int contentItemCount = 0;
	
	public int childrenCount = 0;
	
	@SerializedName("ImageHash")
	@Column("imagehash")
	public String imageHash;
	
	public String imageFile = null;
	
	public MenuItem() {
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Each read consumes bytes, so
	 * a read added or moved on one side only shifts every later field.
	 */
	protected MenuItem(Parcel in) {
		setId(in.readLong());
		name = in.readString();
		icon = in.readString();
		int menuTypeId = in.readInt();
		// 0 stands for a missing type here, because getById(0) would throw.
		menuType = menuTypeId != 0 ? MenuType.getById(menuTypeId) : null;
		int menuItemTypeId = in.readInt();
		menuItemType = menuItemTypeId != 0 ? MenuItemType.getById(menuItemTypeId) : null;
		appName = in.readString();
		parameter1 = in.readString();
		parameter2 = in.readString();
		parameter3 = in.readString();
		long parentIdLongValue = in.readLong();
		// Turns the 0 written for null back into null. The same rule holds for categoryId,
		// contentItemId, contentItemSortingId and targetMenuItemId, so a real value of 0 also
		// comes back as null.
		parentId = parentIdLongValue != 0 ? parentIdLongValue : null;
		sequence = in.readInt();
		long categoryIdLongValue = in.readLong();
		categoryId = categoryIdLongValue != 0 ? categoryIdLongValue : null;
		long contentItemIdLongValue = in.readLong();
		contentItemId = contentItemIdLongValue != 0 ? contentItemIdLongValue : null;
		int contentItemSortingIdInt = in.readInt();
		contentItemSortingId = contentItemSortingIdInt != 0 ? contentItemSortingIdInt : null;
		long targetMenuItemIdLongValue = in.readLong();
		targetMenuItemId = targetMenuItemIdLongValue != 0 ? targetMenuItemIdLongValue : null;
		website = in.readString();
		contentItemCount = in.readInt();
		childrenCount = in.readInt();
		imageHash = in.readString();
		imageFile = in.readString();
	}
	
	@Override
	public String toString() {
		return "MenuItem{" +
				"id='" + getId() + '\'' +
				", name='" + name + '\'' +
				", icon='" + icon + '\'' +
				", menuType=" + menuType +
				", menuItemType=" + menuItemType +
				", appName='" + appName + '\'' +
				", parameter1='" + parameter1 + '\'' +
				", parameter2='" + parameter2 + '\'' +
				", parameter3='" + parameter3 + '\'' +
				", parentId=" + parentId +
				", sequence=" + sequence +
				", categoryId=" + categoryId +
				", contentItemId=" + contentItemId +
				", contentItemSortingId=" + contentItemSortingId +
				", targetMenuItemId=" + targetMenuItemId +
				", website='" + website + '\'' +
				", contentItemCount=" + contentItemCount +
				", childrenCount=" + childrenCount +
				", imageHash='" + imageHash + '\'' +
				", imageFile='" + imageFile + '\'' +
				'}';
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nulls cannot be written as primitives. Each enum is written as its id or 0, and each
		// Long or Integer id as its value or 0; the constructor reverses this.
		dest.writeLong(getId());
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeInt(menuType != null ? menuType.id : 0);
		dest.writeInt(menuItemType != null ? menuItemType.id : 0);
		dest.writeString(appName);
		dest.writeString(parameter1);
		dest.writeString(parameter2);
		dest.writeString(parameter3);
		dest.writeLong(parentId != null ? parentId : 0);
		dest.writeInt(sequence);
		dest.writeLong(categoryId != null ? categoryId : 0);
		dest.writeLong(contentItemId != null ? contentItemId : 0);
		dest.writeInt(contentItemSortingId != null ? contentItemSortingId : 0);
		dest.writeLong(targetMenuItemId != null ? targetMenuItemId : 0);
		dest.writeString(website);
		dest.writeInt(contentItemCount);
		dest.writeInt(childrenCount);
		dest.writeString(imageHash);
		dest.writeString(imageFile);
	}
	
	public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
		@Override
		public MenuItem createFromParcel(Parcel in) {
			return new MenuItem(in);
		}
		
		@Override
		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};
	
}
