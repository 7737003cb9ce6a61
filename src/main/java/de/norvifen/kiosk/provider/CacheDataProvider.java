/*
 * Serves a content provider over a local SQLite cache, where each content URI maps to one table
 * through a shared static UriMatcher. Queries are dispatched by match code to per-table helpers
 * that fill an SQLiteQueryBuilder. Most helpers read which fields of a sync model class carry both
 * the Translatable and Column annotations. adjustTranslations then left-joins the translation
 * table once for each such projected column, using the language id from preferences, and ifnull
 * falls back to the base value when no translation exists. Several helpers also left-join the
 * media table to expose a stored filename. Inserts, updates and deletes resolve the table through
 * getTable and notify observers of the URI when rows change, and query cursors are registered for
 * those notifications.
 */
package de.norvifen.kiosk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Objects;
import com.annimon.stream.Stream;

import de.norvifen.kiosk.annotation.Translatable;
import de.norvifen.kiosk.database.DatabaseHelper;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.AgeType;
import de.norvifen.kiosk.sync.ChildCountType;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.ContentItemDocument;
import de.norvifen.kiosk.sync.ContentItemOpeningHours;
import de.norvifen.kiosk.sync.Country;
import de.norvifen.kiosk.sync.GreetingCardTemplate;
import de.norvifen.kiosk.sync.Heartbeat;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.Message;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.sync.RatingItem;
import de.norvifen.kiosk.sync.RatingItemGroup;
import de.norvifen.kiosk.sync.RatingItemOption;
import de.norvifen.kiosk.sync.TravelCompanionType;
import de.norvifen.kiosk.sync.TravelDurationType;
import de.norvifen.kiosk.sync.TravelType;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chalup.microorm.annotations.Column;

public class CacheDataProvider extends ContentProvider {

    /**
     * Every public URI and every matcher entry is built from this authority, so a URI with any
     * other authority gets NO_MATCH.
     */
    public static final String AUTHORITY = "de.norvifen.kiosk.provider.cache";
    /**
     * Output alias for the media filename that queryContentItemDocuments and queryContentItems
     * join to document rows.
     */
    public static final String COLUMN_DOCUMENT_FILENAME = "documentfilename";
    /**
     * Output alias for the media filename joined to rows through an image hash or image document
     * uuid.
     */
    public static final String COLUMN_IMAGE_FILENAME = "imagefilename";
    /**
     * Output alias of the correlated subquery in queryMenuItems that counts menu items whose
     * parentid is this row's _id.
     */
    public static final String COLUMN_MENUITEM_CHILDREN_COUNT = "childrencount";
    /**
     * Output alias of the correlated subquery in queryMenuItems that counts content items sharing
     * this menu item's categoryid.
     */
    public static final String COLUMN_MENUITEM_CONTENTITEM_COUNT = "contentitemcount";
    /**
     * Most path segments double as SQL table names, both in getTable and in the join strings built
     * below, so renaming a path also renames the table the SQL refers to.
     */
    private static final String PATH_MENUITEM = "menuitem";
    private static final String PATH_CONTENTITEMOPENINGHOURS = "contentitemopeninghours";
    private static final String PATH_CONTENTITEM_DOCUMENT = "contentitemdocument";
    private static final String PATH_GREETINGCARDTEMPLATE = "greetingcardtemplate";
    /**
     * The segment here is plural, while getTable writes to a table named "conference".
     */
    private static final String PATH_CONFERENCE = "conferences";
    private static final String PATH_CONFERENCEROOM = "conferenceroom";
    private static final String PATH_CONFERENCESCHEDULE = "conferenceschedule";
    private static final String PATH_TRANSLATION = "translation";
    private static final String PATH_TRAVELTYPE = "traveltype";
    private static final String PATH_TRAVELCOMPANIONTYPE = "travelcompaniontype";
    private static final String PATH_TRAVELDURATIONTYPE = "traveldurationtype";
    private static final String PATH_RATINGITEM = "ratingitem";
    /**
     * A two-segment path registered on its own; because the matcher compares segment by segment,
     * it never collides with plain "ratingitem".
     */
    private static final String PATH_RATINGITEM_WITH_GROUPS = "ratingitem/groups";
    private static final String PATH_RATINGITEMGROUP = "ratingitemgroup";
    private static final String PATH_RATINGITEMOPTION = "ratingitemoption";
    private static final String PATH_LANGUAGE = "language";
    private static final String PATH_COUNTRY = "country";
    private static final String PATH_AGETYPE = "agetype";
    private static final String PATH_CHILDCOUNTTYPE = "childcounttype";
    private static final String PATH_CONTENTITEM = "contentitem";
    /**
     * The segment differs from the table it reaches, which query and getTable both name
     * "productassignment".
     */
    private static final String PATH_PRODUCTASSIGNMENT = "contentproductassignment";
    private static final String PATH_MEDIA = "media";
    private static final String PATH_MESSAGE = "message";
    private static final String PATH_PRODUCT = "product";
    private static final String PATH_CONFIRMATONTYPE = "confirmationtype";
    private static final String PATH_PRODUCTTYPE = "producttype";
    private static final String PATH_SALUTATION = "salutation";
    private static final String PATH_THEME = "theme";
    private static final String PATH_HEARTBEAT = "heartbeat";
    /**
     * Public URIs that callers pass to the content resolver; each is the authority plus one
     * registered path.
     */
    public static final Uri URI_MENUITEM = Uri.parse( "content://" + AUTHORITY + "/" + PATH_MENUITEM );
    public static final Uri URI_CONTENTITEMOPENINGHOURS = Uri
            .parse( "content://" + AUTHORITY + "/" + PATH_CONTENTITEMOPENINGHOURS );
    public static final Uri URI_CONTENTITEM_DOCUMENT = Uri
            .parse( "content://" + AUTHORITY + "/" + PATH_CONTENTITEM_DOCUMENT );
    public static final Uri URI_GREETINGCARDTEMPLATE = Uri
            .parse( "content://" + AUTHORITY + "/" + PATH_GREETINGCARDTEMPLATE );
    public static final Uri URI_LANGUAGE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_LANGUAGE );
    
public static final Uri URI_CONFERENCE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CONFERENCE ); 
	public static final Uri URI_CONFERENCEROOM = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CONFERENCEROOM ); 
	public static final Uri URI_CONFERENCESCHEDULE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CONFERENCESCHEDULE );
	public static final Uri URI_TRANSLATION = Uri.parse( "content://" + AUTHORITY + "/" + PATH_TRANSLATION );
	public static final Uri URI_TRAVELTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_TRAVELTYPE );
	public static final Uri URI_TRAVELCOMPANIONTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_TRAVELCOMPANIONTYPE );
	public static final Uri URI_TRAVELDURATIONTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_TRAVELDURATIONTYPE );
	public static final Uri URI_RATINGITEM = Uri.parse( "content://" + AUTHORITY + "/" + PATH_RATINGITEM );
	public static final Uri URI_RATINGITEM_WITH_GROUPS = Uri.parse( "content://" + AUTHORITY + "/" + PATH_RATINGITEM_WITH_GROUPS );
	public static final Uri URI_RATINGITEMGROUP = Uri.parse( "content://" + AUTHORITY + "/" + PATH_RATINGITEMGROUP );
	public static final Uri URI_RATINGITEMOPTION = Uri.parse( "content://" + AUTHORITY + "/" + PATH_RATINGITEMOPTION );
	/**
	 * Match codes only need to be distinct from one another; their values carry no order. A
	 * duplicate would not compile, because query and getTable use them as switch case labels.
	 */
	private static final int CODE_LANGUAGE = 6;
	public static final Uri URI_COUNTRY = Uri.parse( "content://" + AUTHORITY + "/" + PATH_COUNTRY );
	private static final int CODE_COUNTRY = 20;
	public static final Uri URI_AGETYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_AGETYPE );
	private static final int CODE_AGETYPE = 21;
	public static final Uri URI_CHILDCOUNTTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CHILDCOUNTTYPE );
	private static final int CODE_CHILDCOUNTTYPE = 22;
	public static final Uri URI_CONTENTITEM = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CONTENTITEM );
	private static final int CODE_CONTENTITEM = 23;
	public static final Uri URI_PRODUCTASSIGNMENT = Uri.parse( "content://" + AUTHORITY + "/" + PATH_PRODUCTASSIGNMENT );
	private static final int CODE_PRODUCTASSIGNMENT = 35;
	public static final Uri URI_MEDIA = Uri.parse( "content://" + AUTHORITY + "/" + PATH_MEDIA );
	private static final int CODE_MEDIA = 24;
	public static final Uri URI_MESSAGE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_MESSAGE );
	private static final int CODE_MESSAGE = 26;
	public static final Uri URI_PRODUCT = Uri.parse( "content://" + AUTHORITY + "/" + PATH_PRODUCT );
	private static final int CODE_PRODUCT = 34;
	public static final Uri URI_PRODUCTTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_PRODUCTTYPE );
	private static final int CODE_PRODUCTTYPE = 31;
	public static final Uri URI_SALUTATION = Uri.parse( "content://" + AUTHORITY + "/" + PATH_SALUTATION );
	private static final int CODE_SALUTATION = 32;
	public static final Uri URI_THEME = Uri.parse( "content://" + AUTHORITY + "/" + PATH_THEME );
	private static final int CODE_THEME = 33;
	public static final Uri URI_CONFIRMATONTYPE = Uri.parse( "content://" + AUTHORITY + "/" + PATH_CONFIRMATONTYPE );
	private static final int CODE_CONFIRMATONTYPE = 36;
    public static final Uri URI_HEARTBEAT = Uri.parse( "content://" + AUTHORITY + "/" + PATH_HEARTBEAT );
	private static final int CODE_HEARTBEAT = 37;
	/**
	 * Log tag used by the verbose trace of every query URI.
	 */
	private static final String TAG = LogUtils.makeLogTag(CacheDataProvider.class);
    private static final int CODE_TRAVELDURATIONTYPE = 15;
	private static final int CODE_TRAVELCOMPANIONTYPE = 14;
	private static final int CODE_TRAVELTYPE = 13;
	private static final int CODE_TRANSLATION = 29;
	private static final int CODE_CONFERENCEROOM = 30;
	private static final int CODE_CONFERENCESCHEDULE = 7;
	private static final int CODE_CONFERENCE = 28;
	private static final int CODE_MENUITEM = 2;
	private static final int CODE_GREETINGCARDTEMPLATE = 5;
	private static final int CODE_CONTENTITEM_DOCUMENT = 25;
	private static final int CODE_CONTENTITEMOPENINGHOURS = 11;
	private static final int CODE_RATINGITEM = 16;
	private static final int CODE_RATINGITEMGROUP = 17;
	private static final int CODE_RATINGITEMOPTION = 18;
    private static final int CODE_RATINGITEM_WITH_GROUPS = 27;
    /**
     * Shared by the instance query method and the static getTable, and filled once in the static
     * block before either can run. Unmatched URIs yield NO_MATCH.
     */
    static final UriMatcher uriMatcher;

	static {
        // NO_MATCH is the code returned for the root URI and for any path not added below.
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( AUTHORITY, PATH_MENUITEM, CODE_MENUITEM );
        uriMatcher.addURI( AUTHORITY, PATH_GREETINGCARDTEMPLATE, CODE_GREETINGCARDTEMPLATE );
        uriMatcher.addURI( AUTHORITY, PATH_LANGUAGE, CODE_LANGUAGE );
        uriMatcher.addURI( AUTHORITY, PATH_CONTENTITEM_DOCUMENT, CODE_CONTENTITEM_DOCUMENT );
        uriMatcher.addURI( AUTHORITY, PATH_CONTENTITEMOPENINGHOURS, CODE_CONTENTITEMOPENINGHOURS );
        
        // Conference, conference room, salutation and theme are registered here, but query has no
        // case for them, so with this provider they work only through insert, update and delete.
        uriMatcher.addURI( AUTHORITY, PATH_CONFERENCE, CODE_CONFERENCE ); 
		uriMatcher.addURI( AUTHORITY, PATH_CONFERENCEROOM, CODE_CONFERENCEROOM ); 
		uriMatcher.addURI( AUTHORITY, PATH_CONFERENCESCHEDULE, CODE_CONFERENCESCHEDULE ); 
        uriMatcher.addURI( AUTHORITY, PATH_TRANSLATION, CODE_TRANSLATION );
        uriMatcher.addURI( AUTHORITY, PATH_TRAVELTYPE, CODE_TRAVELTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_TRAVELCOMPANIONTYPE, CODE_TRAVELCOMPANIONTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_TRAVELDURATIONTYPE, CODE_TRAVELDURATIONTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_RATINGITEMOPTION, CODE_RATINGITEMOPTION );
        uriMatcher.addURI( AUTHORITY, PATH_RATINGITEMGROUP, CODE_RATINGITEMGROUP );
        uriMatcher.addURI( AUTHORITY, PATH_RATINGITEM, CODE_RATINGITEM );
        uriMatcher.addURI( AUTHORITY, PATH_RATINGITEM_WITH_GROUPS, CODE_RATINGITEM_WITH_GROUPS );
        uriMatcher.addURI( AUTHORITY, PATH_COUNTRY, CODE_COUNTRY );
        uriMatcher.addURI( AUTHORITY, PATH_AGETYPE, CODE_AGETYPE );
        uriMatcher.addURI( AUTHORITY, PATH_CHILDCOUNTTYPE, CODE_CHILDCOUNTTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_CONTENTITEM, CODE_CONTENTITEM );
        uriMatcher.addURI( AUTHORITY, PATH_PRODUCTASSIGNMENT, CODE_PRODUCTASSIGNMENT );
        uriMatcher.addURI( AUTHORITY, PATH_MEDIA, CODE_MEDIA );
        uriMatcher.addURI( AUTHORITY, PATH_MESSAGE, CODE_MESSAGE );
        uriMatcher.addURI( AUTHORITY, PATH_PRODUCT, CODE_PRODUCT );
        uriMatcher.addURI( AUTHORITY, PATH_PRODUCTTYPE, CODE_PRODUCTTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_SALUTATION, CODE_SALUTATION );
        uriMatcher.addURI( AUTHORITY, PATH_THEME, CODE_THEME );
        uriMatcher.addURI( AUTHORITY, PATH_CONFIRMATONTYPE, CODE_CONFIRMATONTYPE );
        uriMatcher.addURI( AUTHORITY, PATH_HEARTBEAT, CODE_HEARTBEAT );
    }

    /**
     * Created in onCreate; queries open it readable and writes open it writable, on every call.
     */
    private DatabaseHelper database;

    /**
     * Only constructs the helper; the database file is opened later, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        database = new DatabaseHelper( getContext() );
        return false;
    }

    /**
     * Routes a URI to its helper by match code and throws IllegalArgumentException for anything
     * unmatched. Each helper returns a cursor on the joined, translated query, and that cursor is
     * registered for change notifications on the same URI.
     */
    @Nullable
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        Log.v( TAG, "query " + uri.toString() );

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Collapses identical rows that the left joins can repeat, for example a product with the
        // same assignment values twice. The conference schedule case builds its own builder and
        // does not get this.
        builder.setDistinct( true );
        Cursor cursor;
        switch ( uriMatcher.match( uri ) ) {
            case CODE_MENUITEM:
                cursor = queryMenuItems( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_GREETINGCARDTEMPLATE:
                cursor = queryGreetingCardTemplates( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_LANGUAGE:
                cursor = queryLanguage( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_CONFERENCESCHEDULE:
                cursor = queryConferenceSchedules( uri, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_CONTENTITEM_DOCUMENT:
                cursor = queryContentItemDocuments( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_CONTENTITEMOPENINGHOURS:
                cursor = queryContentItemOpeningHours( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_RATINGITEMOPTION:
                cursor = queryRatingItemOptions( builder, projection, selection, selectionArgs, sortOrder );
                break;
            // The translation table itself is read as is, with no translation join applied.
            case CODE_TRANSLATION: {
                String tableName = "translation";
                builder.setTables( tableName );
                cursor = builder.query( database.getReadableDatabase(), projection, selection, selectionArgs, null,
                        null, sortOrder );
            }
            break;
            case CODE_TRAVELTYPE:
                cursor = queryTravelTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_TRAVELCOMPANIONTYPE:
                cursor = queryTravelCompanionTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_TRAVELDURATIONTYPE:
                cursor = queryTravelDurationTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_RATINGITEM:
                cursor = queryRatingItems( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_RATINGITEMGROUP:
                cursor = queryRatingItemGroups( builder, projection, selection, selectionArgs, sortOrder );
                break;
            // Joins each rating item to its group, keeping items that have no group. Group columns
            // are aliased with a group_ prefix so they do not clash with the item's _id, uuid,
            // name, sequence and enabled.
            case CODE_RATINGITEM_WITH_GROUPS: {
                String tableName = PATH_RATINGITEM + " LEFT JOIN " + PATH_RATINGITEMGROUP + " ON " + PATH_RATINGITEM
                        + "." + "ratingitemgroupuuid" + "=" + PATH_RATINGITEMGROUP + "."
                        + "uuid";
                builder.setTables( tableName );
                // The caller's projection, selection, arguments and sort order are not passed on,
                // so every joined row comes back with this fixed column list.
                cursor = builder.query( database.getReadableDatabase(), new String[]{
                                PATH_RATINGITEM + "." + "_id",
                                PATH_RATINGITEM + "." + "uuid",
                                PATH_RATINGITEM + "." + "name",
                                PATH_RATINGITEM + "." + "typeid",
                                PATH_RATINGITEM + "." + "sequence",
                                PATH_RATINGITEM + "." + "enabled",
                                PATH_RATINGITEMGROUP + "." + "_id" + " AS " + "group_id",
                                PATH_RATINGITEMGROUP + "." + "uuid" + " AS "
                                        + "group_uuid",
                                PATH_RATINGITEMGROUP + "." + "name" + " AS "
                                        + "group_name",
                                PATH_RATINGITEMGROUP + "." + "sequence" + " AS "
                                        + "group_sequence",
                                PATH_RATINGITEMGROUP + "." + "enabled" + " AS "
                                        + "group_enabled",
                        }, null, null, null, null, null
                );
                break;
            }
            case CODE_COUNTRY:
                cursor = queryCountries( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_AGETYPE:
                cursor = queryAgeTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_CHILDCOUNTTYPE:
                cursor = queryChildCountTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_CONTENTITEM:
                cursor = queryContentItems( builder, projection, selection, selectionArgs, sortOrder );
                break;
            // Media rows are returned straight from the table, with no translation or joins.
            case CODE_MEDIA:
                builder.setTables( PATH_MEDIA );
                cursor = builder.query( database.getReadableDatabase(), projection, selection, selectionArgs, null,
                        null, sortOrder );
                break;
            case CODE_MESSAGE:
                cursor = queryMessages( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_PRODUCT:
                cursor = queryProducts( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_PRODUCTTYPE:
                cursor = queryProductTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_PRODUCTASSIGNMENT:
                // The table name is "productassignment", not the path segment
                // "contentproductassignment".
                String tableName = "productassignment";
                builder.setTables( tableName );
                cursor = builder.query( database.getReadableDatabase(), projection, selection, selectionArgs, null,
                        null, sortOrder );
                break;
            case CODE_CONFIRMATONTYPE:
            	cursor = queryConfirmationTypes( builder, projection, selection, selectionArgs, sortOrder );
                break;
            case CODE_HEARTBEAT:
            	cursor = queryHeartbeats( builder, projection, selection, selectionArgs, sortOrder );
            	break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        // insert, update and delete notify this same URI, so an observer of this cursor is told
        // when a write reaches the table. getContext is dereferenced without a null check here.
        cursor.setNotificationUri( getContext().getContentResolver(), uri );
        return cursor;
    }

    /**
     * Applies the shared translation rewrite to the heartbeat table, using the Heartbeat model's
     * annotated columns.
     */
    @Nullable
    private Cursor queryHeartbeats(SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	List<String> translatedFields = getTranslatedFields( Heartbeat.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_HEARTBEAT, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
	}

	/**
	 * Uses reflection to collect the database column names (Column values) of the fields that
	 * carry both Translatable and Column. A field with only one of the two is ignored. An empty
	 * result makes adjustTranslations leave the projection and tables alone. The scan runs again
	 * on every query.
	 */
	private List<String> getTranslatedFields( Class<?> clazz ) {
        return Stream.of( Util.getDeclaredFields( clazz ) )
                .filter( field -> field.isAnnotationPresent( Translatable.class )
                        && field.isAnnotationPresent( Column.class )
                )
                .map( field -> {
                    Column column = field.getAnnotation( Column.class );
                    return column.value();
                } )
                .toList();
    }

    /**
     * Returns the caller's query parts, rewritten for translation. If the table has translatable
     * columns, it adds one left join per translatable column that appears in the projection, and
     * it table-qualifies every projected column. Example for table country, projection {_id,
     * name}, translated {name} and language 3: the tables become country LEFT JOIN translation
     * t_name ON country._id=t_name.itemid AND t_name.itemtable='country' AND
     * t_name.columnname='name' AND t_name.languageId=3, and the projection becomes country._id AS
     * _id plus ifnull(t_name.value, country.name) AS name.
     */
    private TranslationContainer adjustTranslations( List<String> translatedColumns, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        TranslationContainer container = new TranslationContainer();
        container.tables = tableName;
        container.projection = projection;
        container.selection = selection;
        container.selectionArgs = selectionArgs;
        container.sortOrder = sortOrder;
        if ( !translatedColumns.isEmpty() ) {

            // Read on every call and placed into the join as a literal number, so a language
            // change takes effect on the next query.
            long languageId = PrefUtils.getLanguageId();
            // Join for select to get translated columns
            container.tables = container.tables + Stream.of( projection )
                    .filter( translatedColumns::contains )
                    .map( column -> {
                        // The alias is t_ plus the lowercased column name. It must match the one
                        // the projection mapping below builds, and queryContentItems refers to it
                        // as t_documenthash.
                        String alias = "t_" + column.toLowerCase();
                        return " LEFT JOIN " + "translation" + " " + alias + " ON " +
                                tableName + "." + "_id" + "=" + alias + "." + "itemid"
                                + " AND " + alias + "." + "itemtable" + "=" + "'" + tableName + "'"
                                + " AND " + alias + "." + "columnname" + "=" + "'" + column + "'"
                                + " AND " + alias + "." + "languageId" + "=" + languageId;
                    } )
                    .collect( Collectors.joining() );
            // Each column keeps its original name through AS, so cursor column lookups by name
            // work the same with or without translation.
            container.projection = Stream.of( projection )
                    .map( column -> {
                        if ( translatedColumns.contains( column ) ) {
                            String alias = "t_" + column.toLowerCase();
                            return "ifnull(" + alias + "." + "value" + ", " + tableName + "." + column
                                    + ") AS " + column;
                        } else {
                            // Untranslated columns are qualified with the base table so their
                            // names stay unambiguous once the translation table is joined.
                            return tableName + "." + column + " AS " + column;
                        }
                    }).toList().toArray(new String[0]);
        }

        // A plain substring regex replacement: a selection of "_id=?" on country becomes
        // "country._id=?". Every "_id" in the text is rewritten, and this runs even when no join
        // was added.
        if (container.selection != null) {
            container.selection = container.selection.replaceAll("_id", tableName + "._id");
        }

        // if there are joins, the sort order needs to be adapted
        if (!Objects.equals(tableName, container.tables)) {
            container.sortOrder = sortOrder;
            if (container.sortOrder != null && projection != null) {
                Stream.of( projection )
                        .forEach( column -> container.sortOrder = container.sortOrder.replaceAll( column, tableName + "." + column ) );
            }
        }
        return container;
    }

    /**
     * Same translate-then-query pattern, applied to the agetype table with AgeType's annotated
     * columns.
     */
    private Cursor queryAgeTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( AgeType.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_AGETYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern, applied to the childcounttype table.
     */
    private Cursor queryChildCountTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields(ChildCountType.class);
        TranslationContainer container = adjustTranslations(translatedFields, PATH_CHILDCOUNTTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables(container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Builds its own non-distinct builder. It inner-joins schedules to their conference and room,
     * so a schedule lacking either is dropped, and it left-joins media by the conference image
     * hash, so a conference without an image still appears with a null filename. The projection
     * must be non-null because it is iterated directly.
     */
    private Cursor queryConferenceSchedules( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String tableName = "ConferenceSchedule INNER JOIN Conference ON Conference._id = ConferenceSchedule.ConferenceId INNER JOIN ConferenceRoom ON ConferenceRoom._id = ConferenceSchedule.ConferenceRoomId LEFT JOIN " + PATH_MEDIA + " ON Conference.ImageHash = " + PATH_MEDIA + ".hash";
        queryBuilder.setTables( tableName );
        List<String> projectionList = new ArrayList<>();

        // Maps the four virtual names to columns of the joined tables. Every other name is taken
        // from ConferenceSchedule, keeping its original spelling as the output column name.
        for ( String column : projection ) {
            switch ( column ) {
                case "ConferenceName":
                    projectionList.add( "Conference.Name AS " + column );
                    break;
                case "ConferenceImageFile":
                    projectionList.add( PATH_MEDIA + ".filename AS " + column );
                    break;
                case "ConferenceHost":
                    projectionList.add( "Conference.Host AS " + column );
                    break;
                case "ConferenceRoomName":
                    projectionList.add( "ConferenceRoom.Name AS " + column );
                    break;
                default:
                    projectionList.add( "ConferenceSchedule." + column );
                    break;
            }
        }

        String[] projection2 = new String[projectionList.size()];
        projectionList.toArray( projection2 );
        return queryBuilder.query( database.getReadableDatabase(), projection2, selection, selectionArgs, null, null, sortOrder );
    }

    /**
     * Translates only the name column. The join pairs each language row with the translation whose
     * languageId equals that row's own _id, so each language's name comes out in that language
     * rather than in the one stored in preferences.
     */
    private Cursor queryLanguage( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        String tableName = PATH_LANGUAGE;
        String column = "name";
        String alias = "t_" + column.toLowerCase();
        tableName = tableName +
                " LEFT JOIN " + "translation" + " " + alias + " ON " + PATH_LANGUAGE + "." + "_id" + "=" + alias + "."
                + "itemid"
                + " AND " + alias + "." + "itemtable" + "=" + "'" + PATH_LANGUAGE + "'"
                + " AND " + alias + "." + "columnname" + "=" + "'" + column + "'"
                + " AND " + alias + "." + "languageId" + "=" + PATH_LANGUAGE + "." + "_id";

        // Join for select to get translated columns
        builder.setTables( tableName );
        // name falls back to the untranslated language.name when no matching translation row
        // exists; every other column is qualified with the language table.
        String[] projection2 = Stream.of( projection )
                .map( mapColumn -> {
                    if ( Objects.equals( mapColumn, "name" ) ) {
                        String mapAlias = "t_" + mapColumn.toLowerCase();
                        return "ifnull(" + mapAlias + "." + "value" + ", " + PATH_LANGUAGE
                                + "." + mapColumn + ") AS " + mapColumn;
                    } else {
                        return PATH_LANGUAGE + "." + mapColumn + " AS " + mapColumn;
                    }
                }).toList().toArray(new String[0]);

        // Same "_id" to "language._id" substring rewrite as in adjustTranslations.
        String selection2 = selection;
        if (selection != null) {
            selection2 = selection.replaceAll("_id", PATH_LANGUAGE + "._id");
        }

        // if there are joins, the sort order needs to be adapted
        String sortOrder2 = sortOrder;
        // tableName always carries the join by this point, so this branch always runs when a sort
        // order and a projection are given.
        if (!Objects.equals(PATH_LANGUAGE, tableName)) {
            if (sortOrder != null && projection2 != null) {
                for (String s : projection2) {
                    sortOrder2 = sortOrder2.replaceAll(s, PATH_LANGUAGE + "." + s);
                }
            }
        }
        return builder.query(database.getReadableDatabase(), projection2, selection2, selectionArgs, null, null, sortOrder2);
    }

    /**
     * Starts from the translated menuitem query and adds an image filename plus two per-row counts
     * computed by correlated subqueries.
     */
    private Cursor queryMenuItems( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

        List<String> translatedFields = getTranslatedFields( MenuItem.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_MENUITEM, projection, selection, selectionArgs, sortOrder);

        // Left join so that menu items without a matching media hash are still returned, with a
        // null filename.
        String tableName = container.tables + " LEFT JOIN " + PATH_MEDIA + " ON " + PATH_MENUITEM + "."
                + "imagehash" + "=" + PATH_MEDIA + "." + "hash";
        builder.setTables( tableName );

        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> !column.contains( "." ) ? PATH_CONTENTITEM + "." + column : column )
                .toList();

        columns.add( PATH_MEDIA + "." + "filename" + " AS " + COLUMN_IMAGE_FILENAME );
        // Counts content items whose categoryid equals this menu item's categoryid; for example,
        // three content items in category 4 give 3 for each menu item with categoryid 4.
        columns.add( "(SELECT COUNT(*)" +
                " FROM " + PATH_CONTENTITEM
                + " WHERE " + "categoryid" + "=" + PATH_MENUITEM + "." + "categoryid" + ")"
                + " AS " + COLUMN_MENUITEM_CONTENTITEM_COUNT );
        // Self-join under the alias children: the count is the number of direct child menu items,
        // and 0 for a leaf.
        columns.add( "(SELECT COUNT(*)" +
                " FROM " + PATH_MENUITEM
                + " AS children WHERE children." + "parentid" + "=" + PATH_MENUITEM + "." + "_id" + ")"
                + " AS " + COLUMN_MENUITEM_CHILDREN_COUNT );

        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Joins media by uuid through imagedocumentuuid, not by hash, and adds the image filename
     * alias.
     */
    private Cursor queryMessages( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

        List<String> translatedFields = getTranslatedFields( Message.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_MESSAGE, projection, selection, selectionArgs, sortOrder);

        String tableName = container.tables + " LEFT JOIN " + PATH_MEDIA + " ON " + PATH_MESSAGE + "."
                + "imagedocumentuuid" + "=" + PATH_MEDIA + "." + "uuid";
        builder.setTables( tableName );

        // Columns that adjustTranslations already qualified contain a dot and pass through; bare
        // names get the message table prefix.
        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> {
                    if ( !column.contains( "." ) ) {
                        return PATH_MESSAGE + "." + column;
                    } else {
                        return column;
                    }
                } )
                .toList();

        columns.add( PATH_MEDIA + "." + "filename" + " AS " + COLUMN_IMAGE_FILENAME );
        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Each product is left-joined to its assignments, so a product assigned twice yields two rows
     * differing in contentid, messageid or sequence. An unassigned product yields one row with
     * those columns null.
     */
    private Cursor queryProducts( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

        List<String> translatedFields = getTranslatedFields( Product.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_PRODUCT, projection, selection, selectionArgs, sortOrder);

        String tableName = container.tables + " LEFT JOIN " + "productassignment" + " ON " + PATH_PRODUCT + "."
                + "_id" + "=" + "productassignment" + "." + "productid";
        builder.setTables( tableName );

        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> {
                    if ( !column.contains( "." ) ) {
                        return PATH_PRODUCT + "." + column;
                    } else {
                        return column;
                    }
                } )
                .toList();

        // Added unqualified, so SQLite resolves each name against whichever joined table has that
        // column.
        columns.add( "contentid" );
        columns.add( "messageid" );
        columns.add( "sequence" );

        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Same translate-then-query pattern, applied to the producttype table.
     */
    private Cursor queryProductTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( ProductType.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_PRODUCTTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern, applied to the opening-hours table.
     */
    private Cursor queryContentItemOpeningHours( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( ContentItemOpeningHours.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_CONTENTITEMOPENINGHOURS, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Adds the filename of the media row whose hash equals the document's documenthash, under the
     * documentfilename alias, with a null filename when no media row matches.
     */
    private Cursor queryContentItemDocuments( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( ContentItemDocument.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_CONTENTITEM_DOCUMENT, projection, selection, selectionArgs, sortOrder);

        String tableName = container.tables + " LEFT JOIN " + PATH_MEDIA + " ON " + PATH_CONTENTITEM_DOCUMENT + "."
                + "documenthash" + "=" + PATH_MEDIA + "." + "hash";
        builder.setTables( tableName );

        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> {
                    if ( !column.contains( "." ) ) {
                        return PATH_CONTENTITEM_DOCUMENT + "." + column;
                    } else {
                        return column;
                    }
                } )
                .toList();

        columns.add( PATH_MEDIA + "." + "filename" + " AS " + COLUMN_DOCUMENT_FILENAME );
        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Joins media twice under separate aliases, once for the image through imagehash and once for
     * the document, so the two filenames can be returned side by side.
     */
    private Cursor queryContentItems( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        
        List<String> translatedFields = getTranslatedFields( ContentItem.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_CONTENTITEM, projection, selection, selectionArgs, sortOrder);

        String tableName = container.tables + " LEFT JOIN " + PATH_MEDIA + " t_mediatable_image ON " + PATH_CONTENTITEM
                + "."
                + "imagehash" + "=t_mediatable_image." + "hash";

        // t_documenthash is the alias adjustTranslations gives the translation join for a
        // projected documenthash column, so this join looks up the document file by the translated
        // hash value.
        tableName = tableName + " LEFT JOIN " + PATH_MEDIA + " t_mediatable_document ON t_documenthash."
                + "value" + "=t_mediatable_document." + "hash";
        builder.setTables( tableName );

        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> {
                    if ( !column.contains( "." ) ) {
                        return PATH_CONTENTITEM + "." + column;
                    } else {
                        return column;
                    }
                } )
                .toList();

        columns.add( "t_mediatable_image" + "." + "filename" + " AS " + COLUMN_IMAGE_FILENAME );
        columns.add( "t_mediatable_document" + "." + "filename" + " AS "
                + COLUMN_DOCUMENT_FILENAME );
        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Same translate-then-query pattern, applied to the country table.
     */
    private Cursor queryCountries( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( Country.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_COUNTRY, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }
    /**
     * Same translate-then-query pattern, applied to the confirmationtype table.
     */
    private Cursor queryConfirmationTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( Country.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_CONFIRMATONTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Adds the image filename of the template's media row matched by imagehash, with a null
     * filename when none matches.
     */
    private Cursor queryGreetingCardTemplates( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( GreetingCardTemplate.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_GREETINGCARDTEMPLATE, projection, selection, selectionArgs, sortOrder);

        String tableName = container.tables + " LEFT JOIN " + PATH_MEDIA + " ON " + PATH_GREETINGCARDTEMPLATE + "."
                + "imagehash" + "=" + PATH_MEDIA + "." + "hash";
        builder.setTables( tableName );

        List<String> columns = Stream.of( Arrays.asList(container.projection) )
                .map( column -> {
                    if ( !column.contains( "." ) ) {
                        return PATH_GREETINGCARDTEMPLATE + "." + column;
                    } else {
                        return column;
                    }
                } )
                .toList();

        columns.add( PATH_MEDIA + "." + "filename" + " AS " + COLUMN_IMAGE_FILENAME );
        String[] projection2 = new String[columns.size()];
        columns.toArray( projection2 );

        return builder.query( database.getReadableDatabase(), projection2, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Same translate-then-query pattern, applied to the rating item option table.
     */
    private Cursor queryRatingItemOptions( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( RatingItemOption.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_RATINGITEMOPTION, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern, applied to the rating item group table.
     */
    private Cursor queryRatingItemGroups( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( RatingItemGroup.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_RATINGITEMGROUP, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern for plain rating items, without the group join used by the
     * ratingitem/groups URI.
     */
    private Cursor queryRatingItems( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( RatingItem.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_RATINGITEM, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder );
    }

    /**
     * Same translate-then-query pattern, applied to the travel companion type table.
     */
    private Cursor queryTravelCompanionTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( TravelCompanionType.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_TRAVELCOMPANIONTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern, applied to the travel duration type table.
     */
    private Cursor queryTravelDurationTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( TravelDurationType.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_TRAVELDURATIONTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Same translate-then-query pattern, applied to the travel type table.
     */
    private Cursor queryTravelTypes( SQLiteQueryBuilder builder, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        List<String> translatedFields = getTranslatedFields( TravelType.class );
        TranslationContainer container = adjustTranslations(translatedFields, PATH_TRAVELTYPE, projection, selection, selectionArgs, sortOrder);

        builder.setTables( container.tables);
        return builder.query( database.getReadableDatabase(), container.projection, container.selection, container.selectionArgs, null, null, container.sortOrder);
    }

    /**
     * Resolves the single table that insert, update and delete write to. It returns null for an
     * unmatched URI, and the write methods turn that into a null URI or a count of 0. Most codes
     * map to their path segment; the exceptions are productassignment and conference, whose table
     * names differ from their paths.
     */
    public static String getTable( Uri uri ) {
        switch ( uriMatcher.match( uri ) ) {
            case CODE_MENUITEM:
                return PATH_MENUITEM;
            case CODE_GREETINGCARDTEMPLATE:
                return PATH_GREETINGCARDTEMPLATE;
            case CODE_LANGUAGE:
                return PATH_LANGUAGE;
            case CODE_CONFERENCESCHEDULE:
                return PATH_CONFERENCESCHEDULE;
            case CODE_CONTENTITEM_DOCUMENT:
                return PATH_CONTENTITEM_DOCUMENT;
            case CODE_CONTENTITEMOPENINGHOURS:
                return PATH_CONTENTITEMOPENINGHOURS;
            case CODE_RATINGITEMOPTION:
            	return PATH_RATINGITEMOPTION;
            case CODE_TRANSLATION:
            	return PATH_TRANSLATION;
            case CODE_TRAVELTYPE:
            	return PATH_TRAVELTYPE;
            case CODE_TRAVELCOMPANIONTYPE:
            	return PATH_TRAVELCOMPANIONTYPE;
            case CODE_TRAVELDURATIONTYPE:
            	return PATH_TRAVELDURATIONTYPE;
            case CODE_RATINGITEM:
            // The joined read URI writes to the plain ratingitem table.
            case CODE_RATINGITEM_WITH_GROUPS:
            	return PATH_RATINGITEM;
            case CODE_RATINGITEMGROUP:
            	return PATH_RATINGITEMGROUP;
            case CODE_COUNTRY:
            	return PATH_COUNTRY;
            case CODE_AGETYPE:
            	return PATH_AGETYPE;
            case CODE_CHILDCOUNTTYPE:
            	return PATH_CHILDCOUNTTYPE;
            case CODE_CONTENTITEM:
            	return PATH_CONTENTITEM;
            case CODE_MEDIA:
            	return PATH_MEDIA;
            case CODE_MESSAGE:
            	return PATH_MESSAGE;
            case CODE_PRODUCT:
            	return PATH_PRODUCT;
            case CODE_PRODUCTTYPE:
            	return PATH_PRODUCTTYPE;
            case CODE_PRODUCTASSIGNMENT:
            	return "productassignment";
            case CODE_CONFERENCE:
            	return "conference";
            case CODE_CONFERENCEROOM:
            	return PATH_CONFERENCEROOM;
            case CODE_SALUTATION:
            	return PATH_SALUTATION;
            case CODE_THEME:
            	return PATH_THEME;
            case CODE_CONFIRMATONTYPE:
            	return PATH_CONFIRMATONTYPE;
            case CODE_HEARTBEAT:
            	return PATH_HEARTBEAT;
            default:
                return null;
        }
    }

    /**
     * Returns null for every URI, so no MIME type is reported.
     */
    @Nullable
    @Override
    public String getType( Uri uri ) {
        return null;
    }

    /**
     * CONFLICT_REPLACE makes a row that breaks a unique constraint replace the stored row, so
     * writing the same record twice leaves one updated row. The table URI is returned whenever the
     * table is known, even if the insert fails; a row id is never appended.
     */
    @Nullable
    @Override
    public Uri insert( Uri uri, ContentValues contentValues ) {
        String tableName = getTable( uri );
        if ( tableName != null ) {
            long id = database.getWritableDatabase().insertWithOnConflict( tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE );
            // insertWithOnConflict returns -1 on failure, and observers are notified only when a
            // row was written.
            if ( id > -1 && getContext() != null ) {
                getContext().getContentResolver().notifyChange( uri, null );
            }
            return uri;
        }
        return null;
    }

    /**
     * Returns the number of rows changed and notifies observers only when it is above zero. A null
     * selection updates every row of the table.
     */
    @Override
    public int update( Uri uri, ContentValues contentValues, String selection, String[] selectionArgs ) {
        String tableName = getTable( uri );
        if ( tableName != null ) {
            int count = database.getWritableDatabase().update( tableName, contentValues, selection, selectionArgs );
            if ( count > 0 && getContext() != null ) {
                getContext().getContentResolver().notifyChange( uri, null );
            }
            return count;
        }
        return 0;
    }

    /**
     * Same contract as update; a null selection deletes every row of the table.
     */
    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        String tableName = getTable( uri );
        if ( tableName != null ) {
            int count = database.getWritableDatabase().delete( tableName, selection, selectionArgs );
            if ( count > 0 && getContext() != null ) {
                getContext().getContentResolver().notifyChange( uri, null );
            }
            return count;
        }
        return 0;
    }
    
    /**
     * Mutable holder that carries the five rewritten query parts out of adjustTranslations,
     * starting as copies of the caller's values.
     */
    private class TranslationContainer {

		String tables;
		String[] projection;
		String selection;
		String[] selectionArgs;
		String sortOrder; 
		
	}
}
