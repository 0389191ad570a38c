package com.brametix.indexer.service.impl;

import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.entity.VectorEntity;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.model.type.ImageViewType;
import com.brametix.util.ImageUtil;
import com.brametix.util.PatternUtil;
import com.brametix.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;

import net.semanticmetadata.lire.builders.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.util.BytesRef;

/**
 * Every mapping method is static, so the singleton holds no state beyond the shared INSTANCE
 * reference.
 */
public class EntityMapper {

	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	static EntityMapper INSTANCE = null;
	
	/**
	 * Creates the instance and runs init on the first call only; later calls return the same
	 * object.
	 */
	public static EntityMapper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EntityMapper();
			INSTANCE.init();
		}
		return INSTANCE;
	}
	
	private void init() {
		
	}
    

	@Deprecated
    public static MovieFileEntity toMovieFileEntity(MovieFileEntity myFile, Document doc) {
    	MovieFileEntity entity = toMovieFileEntity(doc);
    	
    	entity.setFilePath(myFile.getFilePath());
    	entity.setVolumeSN(myFile.getVolumeSN());
    	entity.setFolderPath(myFile.getFolderPath());
    	entity.setMediaType(myFile.getMediaType());

    	return entity;
    }
    

    public static MovieFileEntity toMovieFileEntity(Document doc) {
    	MovieFileEntity entity = new MovieFileEntity();
    	
    	entity.setFilePath(getString(doc, "filePath"));
    	entity.setMediaType(getString(doc, "mediaType"));
    	entity.setMediaGroup(getString(doc, "mediaGroup"));
    	entity.setRegion(getString(doc, "region"));
    	entity.setPartNo(getString(doc, "partNo"));
    	entity.setCoverUrl(getString(doc, "coverUrl"));
    	entity.setTitle(getString(doc, "title"));
    	entity.setReleasedDate(getString(doc, "releasedDate"));
    	entity.setMaker(getString(doc, "maker"));
    	entity.setLabel(getString(doc, "label"));
    	entity.setDirector(getString(doc, "director"));
    	entity.setDesc(getString(doc, "desc"));
    	entity.setRefUrl(getString(doc, "refUrl"));
    	entity.setMetaAudioCodec(getString(doc, "metaAudioCodec"));
    	entity.setMetaVideoCodec(getString(doc, "metaVideoCodec"));
    	entity.setMetaScreenSize(getString(doc, "metaScreenSize"));
    	entity.setMetaEncoder(getString(doc, "metaEncoder"));
    	entity.setMetaCreationTime(getString(doc, "metaCreationTime"));
    	entity.setMetaTitle(getString(doc, "metaTitle"));
    	entity.setMetaComment(getString(doc, "metaComment"));
    	entity.setPartGubun(getString(doc, "partGubun"));
    	entity.setFileUUID(getString(doc, "fileUUID"));
    	entity.setRegDate(getString(doc, "regDate"));
    	entity.setEntName(getString(doc, "entName"));
    	entity.setCategory(getString(doc, "category"));
    	entity.setMyTag(getString(doc, "myTag"));
    	entity.setMyGroup(getString(doc, "myGroup"));
    	entity.setMyRate(getInt(doc, "myRate"));
    	entity.setNetRate(getInt(doc, "netRate"));
    	entity.setVideoLengthFile(getInt(doc, "videoLengthFile"));
    	
    	entity.setThumb(getByte(doc, "thumb"));
    	entity.setCover(getByte(doc, "cover"));
    	
    	return entity;
    }
    
    
    /**
     * StringField values are indexed as one unsplit term for exact lookup, such as filePath or
     * fileUUID. TextField values are analysed into words, so titles, tags and descriptions match
     * single words. Lucene rejects a null string value, so every string getter used here must
     * return non-null or this call throws.
     */
    public static Document toDoc(MovieFileEntity entity) {
    	Document doc = new Document();

    	// The fixed type term lets a query select only movie-file documents by exact match.
    	doc.add(new StringField("docId", entity.getDocId(), Store.YES));
    	doc.add(new StringField("type", "MovieFileEntity", Store.YES));
    	doc.add(new StringField("filePath", entity.getFilePath(), Store.YES));
    	doc.add(new StringField("mediaType", entity.getMediaType(), Store.YES));
    	doc.add(new StringField("mediaGroup", entity.getMediaGroup(), Store.YES));
    	doc.add(new StringField("region", entity.getRegion(), Store.YES));
    	doc.add(new StringField("partNo", entity.getPartNo(), Store.YES));
    	doc.add(new StringField("coverUrl", entity.getCoverUrl(), Store.YES));
    	doc.add(new StringField("director", entity.getDirector(), Store.YES));
    	doc.add(new StringField("refUrl", entity.getRefUrl(), Store.YES));
    	doc.add(new StringField("metaAudioCodec", entity.getMetaAudioCodec(), Store.YES));
    	doc.add(new StringField("metaVideoCodec", entity.getMetaVideoCodec(), Store.YES));
    	doc.add(new StringField("metaEncoder", entity.getMetaEncoder(), Store.YES));
    	doc.add(new StringField("metaCreationTime", entity.getMetaCreationTime(), Store.YES));
    	doc.add(new StringField("partGubun", entity.getPartGubun(), Store.YES));
    	doc.add(new StringField("fileUUID", entity.getFileUUID(), Store.YES));
    	
    	doc.add(new StringField("regDate", entity.getRegDate(), Store.YES));
    	doc.add(new TextField("metaTitle", entity.getMetaTitle(), Store.YES));
    	doc.add(new TextField("metaComment", entity.getMetaComment(), Store.YES));
    	doc.add(new TextField("metaScreenSize", entity.getMetaScreenSize(), Store.YES));
		
    	doc.add(new TextField("releasedDate", entity.getReleasedDate(), Store.YES));
    	doc.add(new TextField("label", entity.getLabel(), Store.YES));
    	doc.add(new TextField("entName", entity.getEntName(), Store.YES));
    	doc.add(new TextField("category", entity.getCategory(), Store.YES));
    	
    	doc.add(new TextField("myTag", entity.getMyTag(), Store.YES));
    	doc.add(new TextField("myGroup", entity.getMyGroup(), Store.YES));
    	
    	doc.add(new TextField("maker", entity.getMaker(), Store.YES));
    	doc.add(new TextField("title", entity.getTitle(), Store.YES));
    	doc.add(new TextField("desc", entity.getDesc(), Store.YES));
    	// NumericDocValuesField serves sorting but is not returned by Document.get, so the paired
    	// StoredField is what getInt reads back. For example, a myRate of 4 comes back from
    	// doc.get as "4" and is parsed to 4.
    	doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
    	doc.add(new StoredField("myRate", entity.getMyRate()));
    	doc.add(new NumericDocValuesField("netRate", entity.getNetRate()));
    	doc.add(new StoredField("netRate", entity.getNetRate()));
    	doc.add(new NumericDocValuesField("videoLengthFile", entity.getVideoLengthFile()));
    	doc.add(new StoredField("videoLengthFile", entity.getVideoLengthFile()));

    	// Binary images are optional; when one is skipped, getByte later finds no value and
    	// returns null.
    	if (entity.getThumb() != null) {
    		doc.add(new StoredField("thumb", entity.getThumb()));
	  	}
    	if (entity.getCover() != null) {
    		doc.add(new StoredField("cover", entity.getCover()));
	  	}
    	
    	return doc;
    }
    
    
    /**
     * Same pattern as the movie mapping: missing text becomes "", a missing myRate becomes 0, and
     * a missing entImage becomes null.
     */
    public static ActorEntity toActorEntity(Document doc) {
    	ActorEntity entity = new ActorEntity();
    	
    	entity.setEntId(getString(doc, "entId"));
    	entity.setEntName(getString(doc, "entName"));
    	entity.setEntType(getString(doc, "entType"));
    	entity.setEntGubun(getString(doc, "entGubun"));
    	entity.setEntNation(getString(doc, "entNation"));
    	entity.setDebut(getString(doc, "debut"));
    	entity.setBirthDate(getString(doc, "birthDate"));
    	entity.setEntImageUrl(getString(doc, "entImageUrl"));
    	entity.setHeight(getString(doc, "height"));
    	entity.setDesc(getString(doc, "desc"));
    	entity.setRefUrl(getString(doc, "refUrl"));
    	entity.setEntNameKor(getString(doc, "entNameKor"));
    	entity.setEntNameJap(getString(doc, "entNameJap"));
    	entity.setBodySize(getString(doc, "bodySize"));
    	entity.setCupSize(getString(doc, "cupSize"));

    	entity.setMyRate(getInt(doc, "myRate"));
    	entity.setEntImage(getByte(doc, "entImage"));
    	
    	return entity;
    }
    
    
    /**
     * Every text field here, including entName and desc, is a StringField, so searches on them
     * match only the whole exact value, never single words.
     */
    public static Document toDoc(ActorEntity entity) {
    	
    	Document doc = new Document();

    	doc.add(new StringField("docId", entity.getDocId(), Store.YES));
    	doc.add(new StringField("type", "ActorEntity", Store.YES));
    	doc.add(new StringField("entId", entity.getEntId(), Store.YES));
    	
    	doc.add(new StringField("entName", entity.getEntName(), Store.YES));
    	doc.add(new StringField("entType", entity.getEntType(), Store.YES));
    	doc.add(new StringField("entGubun", entity.getEntGubun(), Store.YES));
    	doc.add(new StringField("entNation", entity.getEntNation(), Store.YES));
    	doc.add(new StringField("debut", entity.getDebut(), Store.YES));
    	doc.add(new StringField("birthDate", entity.getBirthDate(), Store.YES));
    	doc.add(new StringField("entImageUrl", entity.getEntImageUrl(), Store.YES));
    	doc.add(new StringField("height", entity.getHeight(), Store.YES));
    	doc.add(new StringField("desc", entity.getDesc(), Store.YES));
    	doc.add(new StringField("refUrl", entity.getRefUrl(), Store.YES));
    	doc.add(new StringField("entNameKor", entity.getEntNameKor(), Store.YES));
    	doc.add(new StringField("entNameJap", entity.getEntNameJap(), Store.YES));
    	doc.add(new StringField("bodySize", entity.getBodySize(), Store.YES));
    	doc.add(new StringField("cupSize", entity.getCupSize(), Store.YES));

    	// Doc values allow sorting actors by rating; the stored copy is what toActorEntity reads.
    	doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
    	doc.add(new StoredField("myRate", entity.getMyRate()));
    	
    	
    	if (entity.getEntImage() != null) {
    		doc.add(new StoredField("entImage", entity.getEntImage()));
	  	}
    	
    	return doc;
    }
    
    
    public static CategoryEntity toCategoryEntity(Document doc) {
    	CategoryEntity entity = new CategoryEntity();
    	
    	entity.setCategoryType(getString(doc, "categoryType"));
    	entity.setCategoryGroup(getString(doc, "categoryGroup"));
    	entity.setCategoryName(getString(doc, "categoryName"));
    	entity.setCategoryNameKor(getString(doc, "categoryNameKor"));
    	entity.setCategoryNameJap(getString(doc, "categoryNameJap"));
    	entity.setDesc(getString(doc, "desc"));
    	entity.setRefUrl(getString(doc, "refUrl"));
    	entity.setFlag(getString(doc, "flag"));
    	entity.setSortNo(getInt(doc, "sortNo"));
    	
    	entity.setMyRate(getInt(doc, "myRate"));
    	entity.setMyTag(getInt(doc, "myTag"));
    	
    	return entity;
    }
    
    
    public static Document toDoc(CategoryEntity entity) {
    	
    	Document doc = new Document();

    	doc.add(new StringField("docId", entity.getDocId(), Store.YES));
    	doc.add(new StringField("type", "CategoryEntity", Store.YES));
    	doc.add(new StringField("categoryType", entity.getCategoryType(), Store.YES));
    	doc.add(new StringField("categoryGroup", entity.getCategoryGroup(), Store.YES));
    	doc.add(new StringField("categoryName", entity.getCategoryName(), Store.YES));
    	doc.add(new StringField("categoryNameKor", entity.getCategoryNameKor(), Store.YES));
    	doc.add(new StringField("categoryNameJap", entity.getCategoryNameJap(), Store.YES));
    	doc.add(new StringField("desc", entity.getDesc(), Store.YES));
    	doc.add(new StringField("refUrl", entity.getRefUrl(), Store.YES));
    	doc.add(new StringField("flag", entity.getFlag(), Store.YES));

    	doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
    	doc.add(new StoredField("myRate", entity.getMyRate()));
    	
    	doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
    	doc.add(new StoredField("sortNo", entity.getSortNo()));
    	
    	// myTag is stored without doc values, so it can be read back but not sorted on, unlike
    	// myRate and sortNo.
    	doc.add(new StoredField("myTag", entity.getMyTag()));
    	
    	return doc;
    }
    
    
    /**
     * sortNo is the only numeric field; it becomes 0 when it is absent or not numeric.
     */
    public static NationGroupEntity toNationGroupEntity(Document doc) {
    	NationGroupEntity entity = new NationGroupEntity();
    	
    	entity.setMediaType(getString(doc, "mediaType"));
    	entity.setNationGroup(getString(doc, "nationGroup"));
    	entity.setNationName(getString(doc, "nationName"));
    	entity.setDescription(getString(doc, "description"));
    	entity.setIcon(getString(doc, "icon"));
    	entity.setSortNo(getInt(doc, "sortNo"));
    	
    	return entity;
    }
    
    
    /**
     * sortNo is kept both as doc values for ordering and as a stored value for
     * toNationGroupEntity.
     */
    public static Document toDoc(NationGroupEntity entity) {
    	
    	Document doc = new Document();

    	doc.add(new StringField("docId", entity.getDocId(), Store.YES));
    	doc.add(new StringField("type", "NationGroupEntity", Store.YES));
    	doc.add(new StringField("mediaType", entity.getMediaType(), Store.YES));
    	doc.add(new StringField("nationGroup", entity.getNationGroup(), Store.YES));
    	doc.add(new StringField("nationName", entity.getNationName(), Store.YES));
    	doc.add(new StringField("description", entity.getDescription(), Store.YES));
    	doc.add(new StringField("icon", entity.getIcon(), Store.YES));
    	doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
    	doc.add(new StoredField("sortNo", entity.getSortNo()));
    	
    	return doc;
    }
    
    
    /**
     * The three numeric ids are each written twice so they can be sorted on and also read back as
     * text. All text fields are exact-match StringFields.
     */
    public static Document toDoc(MyGroupEntity entity) {
    	
    	Document doc = new Document();

    	doc.add(new StringField("docId", entity.getDocId(), Store.YES));
    	doc.add(new StringField("type", "MyGroupEntity", Store.YES));
    	doc.add(new NumericDocValuesField("groupId", entity.getGroupId()));
    	doc.add(new StoredField("groupId", entity.getGroupId()));
    	doc.add(new NumericDocValuesField("parentGroupId", entity.getParentGroupId()));
    	doc.add(new StoredField("parentGroupId", entity.getParentGroupId()));
    	doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
    	doc.add(new StoredField("sortNo", entity.getSortNo()));
    	
    	doc.add(new StringField("groupName", entity.getGroupName(), Store.YES));
    	doc.add(new StringField("status", entity.getStatus(), Store.YES));
    	doc.add(new StringField("mediaType", entity.getMediaType(), Store.YES));
    	doc.add(new StringField("groupType", entity.getGroupType(), Store.YES));
    	doc.add(new StringField("iconName", entity.getIconName(), Store.YES));
    	doc.add(new StringField("groupDesc", entity.getGroupDesc(), Store.YES));
    	doc.add(new StringField("regDate", entity.getRegDate(), Store.YES));
    	
    	return doc;
    }

	
	/**
	 * The index field "time" fills timeMs. getLong yields 0 when it is missing, and imageData
	 * stays null when the document has no binary value.
	 */
	public static LireEntity toLireEntity(Document doc) {
		LireEntity entity = new LireEntity();
		
		entity.setLireType(getString(doc, "lireType"));
		entity.setMediaType(getString(doc, "mediaType"));
		entity.setMediaId(getString(doc, "mediaId"));
		entity.setFilePath(getString(doc, "filePath"));
		entity.setImageType(getString(doc, "imageType"));
		
		entity.setImageData(getByte(doc, "imageData"));
		
		entity.setTimeMs(getLong(doc, "time"));
		
		return entity;
	}
	
	
	/**
	 * Only docId, type and a textual score are read; the embedding is not taken from the document.
	 */
	public static VectorEntity toVectorEntity(Document doc) {
		VectorEntity entity = new VectorEntity();
		
		entity.setDocId(getString(doc, "docId"));
		entity.setType(getString(doc, "type"));
		
        // Get Score
        String score = getString(doc, "score");
        // A missing score, or text that Float.parseFloat rejects, leaves the entity's own default
        // score. For example, "0.87" becomes 0.87f.
        if (Utils.isNotEmpty(score)) {
        	try {
        		entity.setScore(Float.parseFloat(score));
        	} catch (Exception e) {}
        }
		
		return entity;
	}
	
	
	/**
	 * Returns null in three cases: no image bytes, bytes that cannot be decoded, or any exception
	 * while building. Callers must therefore check for null before indexing the result.
	 */
	public static Document toDoc(DocumentBuilder builder, LireEntity entity) {
		if (entity.getImageData() == null) {
			return null;
		}
		
		// The stored bytes are decoded into an image, because the LIRE builder extracts its
		// features from pixels, not raw bytes.
		BufferedImage img = ImageUtil.toBufferedImage(entity.getImageData());
		try {
			if (null == img) {
				System.err.println("toDoc toBufferedImage is null : " + entity.getFilePath() );
				return null;
			}
            // The builder returns a new document that already holds the image feature fields for
            // this docId; the metadata fields below are appended to it.
            Document doc = builder.createDocument(img, entity.getDocId());
            // Records the docId under LIRE's identifier field name as an exact-match term.
            doc.add(new StringField(DocumentBuilder.FIELD_NAME_IDENTIFIER, entity.getDocId(), Store.YES));

        	// LireType
        	
			doc.add(new StringField("lireType", entity.getLireType(), Store.YES));
        	
        	// MediaId
        	
			doc.add(new StringField("mediaId", entity.getMediaId(), Store.YES));
        	
        	// FilePath
        	
			doc.add(new StringField("filePath", entity.getFilePath(), Store.YES));
        	
        	// Type
        	
			doc.add(new StringField("mediaType", entity.getMediaType(), Store.YES));
        	
        	// ImageType
        	
			doc.add(new StringField("imageType", entity.getImageType(), Store.YES));
        	
        	// Image

			if (entity.getImageData() != null) {
				// The raw bytes are stored alongside the features, so toLireEntity can return them
				// through getByte.
				doc.add(new StoredField("imageData", entity.getImageData()));
			}

        	
        	// Time
        	
			doc.add(new NumericDocValuesField("time", entity.getTimeMs()));
			// time is kept as doc values for sorting and as a stored value for getLong to read
			// back.
			doc.add(new StoredField("time", entity.getTimeMs()));
			
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage() + ":" + entity.getFilePath());
		}

		return null;
	}
	
	
	/**
	 * Builds an image entry for a movie file only when that file exists on disk. docId and image
	 * data are left unset for a later step.
	 */
	public static LireEntity toLireEntity(MovieFileEntity mFile, ImageViewType imageType) {
		try {
			// A null path makes the File constructor throw NullPointerException; the catch turns
			// that into a null result as well.
			File file = new File(mFile.getFilePath());
			if (!file.exists()) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		LireEntity entity = new LireEntity();
		entity.setMediaId(mFile.getFileUUID());
		entity.setMediaType(mFile.getMediaType());
		entity.setFilePath(mFile.getFilePath());
		entity.setImageType(imageType.name());
		return entity;
	}

	
	
	/**
	 * Full timeline read: the metadata comes from toTimelineEntityExceptImage, and the start and
	 * end images are then added. Either image is null when its field is absent.
	 */
	public static TimelineEntity toTimelineEntity(Document doc) {
		TimelineEntity entity = toTimelineEntityExceptImage(doc);
		
		entity.setImageData(getByte(doc, "imageData"));
		entity.setImageDataEnd(getByte(doc, "imageDataEnd"));
		
		return entity;
	}
	
	
	/**
	 * Metadata-only read for callers that do not need the image byte arrays. Missing numeric
	 * fields become 0, including fps and version.
	 */
	public static TimelineEntity toTimelineEntityExceptImage(Document doc) {
		TimelineEntity entity = new TimelineEntity();

		entity.setDocId(getString(doc, "docId"));
		entity.setMediaId(getString(doc, "mediaId"));
		entity.setMediaType(getString(doc, "mediaType"));
		entity.setTimelineType(getString(doc, "timelineType"));
		entity.setFilePath(getString(doc, "filePath"));
		
		entity.setLabel(getString(doc, "label"));
		
		entity.setTimeMs(getLong(doc, "time"));
		entity.setTimeMsEnd(getLong(doc, "timeEnd"));
		entity.setThumbFrame(getLong(doc, "frame"));
		entity.setTotalFrame(getLong(doc, "totalFrame"));
		entity.setFps(getDouble(doc, "fps"));
		entity.setMyRate(getInt(doc, "myRate"));
		
		entity.setCreateDate(getLong(doc, "createDate"));
		
		entity.setVersion(getLong(doc, "version"));
		
		return entity;
	}
	
	
	/**
	 * filePath is a TextField here rather than the StringField used elsewhere, so in timeline
	 * documents it is split into words and an exact whole-path term does not match it.
	 */
	public static Document toDoc(TimelineEntity entity) {
		Document doc = new Document();
		
		// Set DocId
        
		doc.add(new StringField("docId", entity.getDocId(), Store.YES));

		// MediaId
		
        doc.add(new StringField("mediaId", entity.getMediaId(), Store.YES));
		
		// Type

        doc.add(new StringField("timelineType", entity.getTimelineType().getName(), Store.YES));
        
        // MediaType
        
        doc.add(new StringField("mediaType", entity.getMediaType(), Store.YES));
		
		// FilePath
		
        doc.add(new TextField("filePath", entity.getFilePath(), Store.YES));
    	
		// Label
		
		doc.add(new StringField("label", entity.getLabel(), Store.YES));
    	
    	// ImageData
    	
		doc.add(new StoredField("imageData", entity.getImageData()));
		// imageData is added unconditionally, so the entity must carry start-image bytes; only the
		// end image is optional.
		if (entity.getImageDataEnd() != null) {
			doc.add(new StoredField("imageDataEnd", entity.getImageDataEnd()));
		}
		
		// Time
		
		doc.add(new StoredField("time", entity.getTimeMs()));
		// timeEnd, frame, totalFrame, fps and version are stored only, so they can be read back
		// but not sorted on; myRate and createDate below also get doc values for sorting.
		doc.add(new StoredField("timeEnd", entity.getTimeMsEnd()));
		doc.add(new StoredField("frame", entity.getThumbFrame()));
		doc.add(new StoredField("totalFrame", entity.getTotalFrame()));
		doc.add(new StoredField("fps", entity.getFps()));
		
		// The doc values let timeline entries be ordered by rating, and the stored copy feeds
		// getInt.
		doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
		doc.add(new StoredField("myRate", entity.getMyRate()));
		
		// createDate is written twice, like myRate, so it supports both sorting and reading back.
		doc.add(new NumericDocValuesField("createDate", entity.getCreateDate()));
		doc.add(new StoredField("createDate", entity.getCreateDate()));
		
		doc.add(new StoredField("version", entity.getVersion()));
		
		return doc;
	}
	

	/**
	 * The embedding is indexed for nearest-neighbour search with cosine similarity; only docId and
	 * type are stored as text.
	 */
	public static Document toDoc(VectorEntity entity) {
		Document doc = new Document();
		
		// Set DocId
        
		doc.add(new StringField("docId", entity.getDocId(), Store.YES));
		
		// Type

        doc.add(new StringField("type", entity.getType(), Store.YES));
        
        // Embedding Vector
        
        doc.add(new KnnFloatVectorField("embedding", entity.getEmbedding(), VectorSimilarityFunction.COSINE));        
        
		return doc;
	}

	
    /**
     * Returns "" instead of null for a missing or empty field. Callers can therefore chain string
     * methods on the result, but they cannot tell an absent field from an empty one.
     */
    public static String getString(Document doc, String fieldName) {
        String result = doc.get(fieldName);
        
        if (Utils.isEmpty(result)) {
        	result = "";
        }
    	
        return result;
    }

    
    /**
     * Parses the stored text only when PatternUtil.isNum accepts it; otherwise it returns 0. For
     * example, a stored "7" yields 7, and a missing field yields 0.
     */
    public static int getInt(Document doc, String fieldName) {
        String str = doc.get(fieldName);
        if (PatternUtil.isNum(str)) {
        	return Integer.parseInt(str);
        }
        
        return 0;
    }
    
    
    /**
     * Same rule as getInt but parses into a long, which suits millisecond times and dates that
     * exceed the int range.
     */
    public static long getLong(Document doc, String fieldName) {
        String str = doc.get(fieldName);
        if (PatternUtil.isNum(str)) {
        	return Long.parseLong(str);
        }
        
        return 0;
    }
    
    
    /**
     * Same rule as getInt but parses into a double, as used for fps.
     */
    public static double getDouble(Document doc, String fieldName) {
        String str = doc.get(fieldName);
        if (PatternUtil.isNum(str)) {
        	return Double.parseDouble(str);
        }
        
        return 0;
    }
    
    
    /**
     * Same rule as getInt but parses into a float.
     */
    public static float getFloat(Document doc, String fieldName) {
        String str = doc.get(fieldName);
        if (PatternUtil.isNum(str)) {
        	return Float.parseFloat(str);
        }
        
        return 0;
    }
    
    
    /**
     * Returns the backing array of the stored binary value, or null when the field is absent or
     * has no array.
     */
    public static byte[] getByte(Document doc, String fieldName) {
    	BytesRef ref = doc.getBinaryValue(fieldName);
    	if (ref == null ||ref.bytes == null) {
    		return null;
    	}
    	
    	return ref.bytes;
    }
    
    
	public static void main(String[] args) {

	}

}
