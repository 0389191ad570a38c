package com.brametix.indexer.util;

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
import com.brametix.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;

import net.semanticmetadata.lire.builders.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.util.BytesRef;

/*
 * Lucene Document <-> Entity
 */
public class EntityMapper extends AbstractEntityMapper {

	public static void main(String[] args) {}

	/*
	 * Document -> Entity : MovieFileEntity, keeping the file info of the given entity
	 * */
	@Deprecated
	public static MovieFileEntity toMovieFileEntity(MovieFileEntity myFile, Document doc) {
		// Maps every stored field first, then overwrites filePath, volumeSN, folderPath and
		// mediaType with the values from myFile; volumeSN and folderPath are never read from the
		// document, so this is the only way they get set here.
		MovieFileEntity e = toMovieFileEntity(doc);
		e.setFilePath(myFile.getFilePath());
		e.setVolumeSN(myFile.getVolumeSN());
		e.setFolderPath(myFile.getFolderPath());
		e.setMediaType(myFile.getMediaType());
		return e;
	}


	public static MovieFileEntity toMovieFileEntity(Document doc) {
		MovieFileEntity e = new MovieFileEntity();

		e.setFilePath(getString(doc, "filePath"));
		// Common
		e.setMediaType(getString(doc, "movieFile_mediaType"));
		e.setMediaGroup(getString(doc, "movieFile_mediaGroup"));
		e.setRegion(getString(doc, "movieFile_region"));
		e.setPartNo(getString(doc, "partNo"));
		e.setCoverUrl(getString(doc, "coverUrl"));
		e.setTitle(getString(doc, "movieFile_title"));
		e.setReleasedDate(getString(doc, "releasedDate"));
		e.setMaker(getString(doc, "movieFile_maker"));
		e.setLabel(getString(doc, "movieFile_label"));
		e.setDirector(getString(doc, "director"));
		e.setDesc(getString(doc, "movieFile_desc"));
		e.setRefUrl(getString(doc, "refUrl"));
		e.setMetaAudioCodec(getString(doc, "metaAudioCodec"));
		e.setMetaVideoCodec(getString(doc, "metaVideoCodec"));
		e.setMetaScreenSize(getString(doc, "metaScreenSize"));
		e.setMetaEncoder(getString(doc, "metaEncoder"));
		e.setMetaCreationTime(getString(doc, "metaCreationTime"));
		e.setMetaTitle(getString(doc, "metaTitle"));
		e.setMetaComment(getString(doc, "metaComment"));
		e.setPartGubun(getString(doc, "partGubun"));
		e.setFileUUID(getString(doc, "fileUUID"));
		e.setRegDate(getString(doc, "regDate"));

		e.setEntName(getJsonArray(doc, "actor"));
		e.setCategory(getJsonArray(doc, "movieFile_category"));
		e.setMyGroup(getJsonArray(doc, "movieFile_myGroup"));
		// Common
		e.setMyRate(getInt(doc, "movieFile_myRate"));
		e.setNetRate(getInt(doc, "movieFile_netRate"));
		e.setVideoLengthFile(getInt(doc, "videoLengthFile"));
		// thumb and cover are written only when non-null, so a document may lack them, and
		// whatever getByte returns for an absent field ends up in the entity.
		e.setThumb(getByte(doc, "thumb"));
		e.setCover(getByte(doc, "cover"));
		return e;
	}

	/**
	 * Lucene's Field constructors reject a null value, so every string getter used here must
	 * return non-null, and the three list getters must return a list to iterate.
	 */
	public static Document toDoc(MovieFileEntity e) {
		Document document = new Document();
		// String id
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		document.add(new StringField("type", "MovieFileEntity", Field.Store.YES));

		// file path
		document.add(new TextField("filePath", e.getFilePath(), Field.Store.YES));
		// Common
		document.add(new StringField("movieFile_mediaType", e.getMediaType(), Field.Store.YES));
		document.add(new StringField("movieFile_mediaGroup", e.getMediaGroup(), Field.Store.YES));
		document.add(new StringField("movieFile_region", e.getRegion(), Field.Store.YES));
		document.add(new StringField("partNo", e.getPartNo(), Field.Store.YES));
		// String
		document.add(new TextField("coverUrl", e.getCoverUrl(), Field.Store.YES));
		
		document.add(new StringField("director", e.getDirector(), Field.Store.YES));
		document.add(new StringField("refUrl", e.getRefUrl(), Field.Store.YES));
		document.add(new StringField("metaAudioCodec", e.getMetaAudioCodec(), Field.Store.YES));
		
		document.add(new StringField("metaVideoCodec", e.getMetaVideoCodec(), Field.Store.YES));
		document.add(new StringField("metaEncoder", e.getMetaEncoder(), Field.Store.YES));
		document.add(new StringField("metaCreationTime", e.getMetaCreationTime(), Field.Store.YES));
		
		document.add(new StringField("partGubun", e.getPartGubun(), Field.Store.YES));
		document.add(new StringField("fileUUID", e.getFileUUID(), Field.Store.YES));
		document.add(new StringField("regDate", e.getRegDate(), Field.Store.YES));

		document.add(new TextField("metaTitle", e.getMetaTitle(), Field.Store.YES));
		document.add(new TextField("metaComment", e.getMetaComment(), Field.Store.YES));
		document.add(new TextField("metaScreenSize", e.getMetaScreenSize(), Field.Store.YES));
		
		document.add(new StringField("releasedDate", e.getReleasedDate(), Field.Store.YES));
		document.add(new TextField("movieFile_label", e.getLabel(), Field.Store.YES));

		// Array
		for (String actorName : e.getEntNameList()) {
			// Each element is added twice under one name: a SortedSetDocValuesField for sorting
			// and faceting on multi-valued data, and a stored StringField for exact search and
			// retrieval; three actors therefore yield six fields named actor.
			document.add(new SortedSetDocValuesField("actor", new BytesRef(actorName)));
			document.add(new StringField("actor", actorName, Field.Store.YES));
		}
		for (String category : e.getCategoryList()) {
			document.add(new SortedSetDocValuesField("movieFile_category", new BytesRef(category)));
			document.add(new StringField("movieFile_category", category, Field.Store.YES));
		}
		for (String myGroup : e.getMyGroupList()) {
			document.add(new SortedSetDocValuesField("movieFile_myGroup", new BytesRef(myGroup)));
			document.add(new StringField("movieFile_myGroup", myGroup, Field.Store.YES));
		}

		document.add(new StringField("movieFile_maker", e.getMaker(), Field.Store.YES));
		document.add(new TextField("movieFile_title", e.getTitle(), Field.Store.YES));
		document.add(new TextField("movieFile_desc", e.getDesc(), Field.Store.YES));
		// int
		document.add(new NumericDocValuesField("movieFile_myRate", e.getMyRate()));
		document.add(new StoredField("movieFile_myRate", e.getMyRate()));
		document.add(new NumericDocValuesField("movieFile_netRate", e.getNetRate()));
		document.add(new StoredField("movieFile_netRate", e.getNetRate()));
		
		document.add(new NumericDocValuesField("videoLengthFile", e.getVideoLengthFile()));
		document.add(new StoredField("videoLengthFile", e.getVideoLengthFile()));
		// A null thumb or cover omits the field entirely rather than storing an empty value.
		if (e.getThumb() != null) {
			document.add(new StoredField("thumb", e.getThumb()));
		}
		if (e.getCover() != null) {
			document.add(new StoredField("cover", e.getCover()));
		}
		return document;
	}


	/*
	 * Document -> Entity : ActorEntity
	 * */
	public static ActorEntity toActorEntity(Document doc) {
		ActorEntity e = new ActorEntity();
		e.setEntId(getString(doc, "entId"));
		e.setEntName(getString(doc, "entName"));
		e.setEntType(getString(doc, "entType"));
		e.setEntGubun(getString(doc, "entGubun"));
		e.setEntNation(getString(doc, "entNation"));

		e.setDebut(getString(doc, "debut"));
		e.setBirthDate(getString(doc, "birthDate"));
		e.setEntImageUrl(getString(doc, "entImageUrl"));
		e.setHeight(getString(doc, "height"));
		e.setDesc(getString(doc, "actor_desc"));
		e.setRefUrl(getString(doc, "refUrl"));
		e.setEntNameKor(getString(doc, "entNameKor"));
		e.setEntNameJap(getString(doc, "entNameJap"));
		e.setBodySize(getString(doc, "bodySize"));
		e.setCupSize(getString(doc, "cupSize"));
		e.setMyRate(getInt(doc, "actor_myRate"));
		e.setEntImage(getByte(doc, "entImage"));
		return e;
	}

	public static Document toDoc(ActorEntity e) {
		Document document = new Document();
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		document.add(new StringField("type", "ActorEntity", Field.Store.YES));
		document.add(new StringField("entId", e.getEntId(), Field.Store.YES));
		// entName gets a single-valued SortedDocValuesField so actors can be sorted by name, plus
		// a StringField for exact lookup and retrieval; entNameKor follows the same pattern below.
		document.add(new SortedDocValuesField("entName", new BytesRef(e.getEntName())));
		document.add(new StringField("entName", e.getEntName(), Field.Store.YES));

		document.add(new StringField("entType", e.getEntType(), Field.Store.YES));
		
		document.add(new StringField("entGubun", e.getEntGubun(), Field.Store.YES));
		document.add(new StringField("entNation", e.getEntNation(), Field.Store.YES));
		document.add(new StringField("debut", e.getDebut(), Field.Store.YES));
		document.add(new StringField("birthDate", e.getBirthDate(), Field.Store.YES));
		document.add(new StringField("entImageUrl", e.getEntImageUrl(), Field.Store.YES));
		document.add(new StringField("height", e.getHeight(), Field.Store.YES));
		document.add(new StringField("actor_desc", e.getDesc(), Field.Store.YES));
		document.add(new StringField("refUrl", e.getRefUrl(), Field.Store.YES));
		
		document.add(new SortedDocValuesField("entNameKor", new BytesRef(e.getEntNameKor())));
		document.add(new StringField("entNameKor", e.getEntNameKor(), Field.Store.YES));
		
		document.add(new StringField("entNameJap", e.getEntNameJap(), Field.Store.YES));
		document.add(new StringField("bodySize", e.getBodySize(), Field.Store.YES));
		document.add(new StringField("cupSize", e.getCupSize(), Field.Store.YES));
		// The rating's doc value is named myRate while its stored copy is actor_myRate, so a sort
		// uses myRate and toActorEntity reads actor_myRate.
		document.add(new NumericDocValuesField("myRate", e.getMyRate()));
		document.add(new StoredField("actor_myRate", e.getMyRate()));
		if (e.getEntImage() != null) {
			document.add(new StoredField("entImage", e.getEntImage()));
		}
		return document;
	}

	public static CategoryEntity toCategoryEntity(Document doc) {
		CategoryEntity e = new CategoryEntity();
		e.setCategoryType(getString(doc, "categoryType"));
		e.setCategoryGroup(getString(doc, "categoryGroup"));
		e.setCategoryName(getString(doc, "categoryName"));
		e.setCategoryNameKor(getString(doc, "categoryNameKor"));
		e.setCategoryNameJap(getString(doc, "categoryNameJap"));
		e.setDesc(getString(doc, "cate_desc"));
		e.setFlag(getString(doc, "flag"));
		e.setSortNo(getInt(doc, "cate_sortNo"));
		e.setMyRate(getInt(doc, "cate_myRate"));
		return e;
	}

	public static Document toDoc(CategoryEntity e) {
		Document document = new Document();
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		document.add(new StringField("type", "CategoryEntity", Field.Store.YES));

		document.add(new StringField("categoryType", e.getCategoryType(), Field.Store.YES));
		document.add(new StringField("categoryGroup", e.getCategoryGroup(), Field.Store.YES));
		document.add(new StringField("categoryName", e.getCategoryName(), Field.Store.YES));
		document.add(new StringField("categoryNameKor", e.getCategoryNameKor(), Field.Store.YES));
		document.add(new StringField("categoryNameJap", e.getCategoryNameJap(), Field.Store.YES));
		document.add(new StringField("cate_desc", e.getDesc(), Field.Store.YES));
		document.add(new StringField("flag", e.getFlag(), Field.Store.YES));
		// Rating and sort order are doc values so categories can be sorted by either, and stored
		// so toCategoryEntity can read them back.
		document.add(new NumericDocValuesField("cate_myRate", e.getMyRate()));
		document.add(new StoredField("cate_myRate", e.getMyRate()));
		document.add(new NumericDocValuesField("cate_sortNo", e.getSortNo()));
		document.add(new StoredField("cate_sortNo", e.getSortNo()));
		return document;
	}


	/*
	 * NationGroupEntity
	 */
	public static NationGroupEntity toNationGroupEntity(Document doc) {
		// icon and sortNo carry the nationGroup_ prefix, but mediaType is unprefixed and is also
		// written by the LIRE and timeline writers, so a query on mediaType alone can match
		// several kinds of document unless it also filters on type.
		NationGroupEntity e = new NationGroupEntity();
		e.setMediaType(getString(doc, "mediaType"));
		e.setNationGroup(getString(doc, "nationGroup"));
		e.setNationName(getString(doc, "nationName"));
		e.setDescription(getString(doc, "description"));

		e.setIcon(getString(doc, "nationGroup_icon"));
		e.setSortNo(getInt(doc, "nationGroup_sortNo"));
		return e;
	}

	public static Document toDoc(NationGroupEntity e) {
		Document document = new Document();
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		document.add(new StringField("type", "NationGroupEntity", Field.Store.YES));

		document.add(new StringField("mediaType", e.getMediaType(), Field.Store.YES));
		document.add(new StringField("nationGroup", e.getNationGroup(), Field.Store.YES));
		document.add(new StringField("nationName", e.getNationName(), Field.Store.YES));
		document.add(new StringField("description", e.getDescription(), Field.Store.YES));
		document.add(new StringField("nationGroup_icon", e.getIcon(), Field.Store.YES));
		document.add(new NumericDocValuesField("nationGroup_sortNo", e.getSortNo()));
		document.add(new StoredField("nationGroup_sortNo", e.getSortNo()));
		return document;
	}



	/*
	 * MyGroupEntity
	 */
	public static Document toDoc(MyGroupEntity e) {
		Document document = new Document();
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		document.add(new StringField("type", "MyGroupEntity", Field.Store.YES));

		// groupId and parentGroupId are numeric doc values plus stored copies, so both can be
		// sorted on and read back as numbers.
		document.add(new NumericDocValuesField("groupId", e.getGroupId()));
		document.add(new StoredField("groupId", e.getGroupId()));
		document.add(new NumericDocValuesField("parentGroupId", e.getParentGroupId()));
		document.add(new StoredField("parentGroupId", e.getParentGroupId()));
		document.add(new NumericDocValuesField("myGroup_sortNo", e.getSortNo()));
		document.add(new StoredField("myGroup_sortNo", e.getSortNo()));
		document.add(new StringField("groupName", e.getGroupName(), Field.Store.YES));


		document.add(new StringField("myGroup_status", e.getStatus(), Field.Store.YES));

		document.add(new StringField("myGroup_mediaType", e.getMediaType(), Field.Store.YES));
		document.add(new StringField("groupType", e.getGroupType(), Field.Store.YES));
		document.add(new StringField("iconName", e.getIconName(), Field.Store.YES));
		document.add(new StringField("groupDesc", e.getGroupDesc(), Field.Store.YES));

		document.add(new StringField("myGroup_regDate", e.getRegDate(), Field.Store.YES));
		// The same sort number is written a second time under the unprefixed name sortNo, so sorts
		// on either myGroup_sortNo or sortNo see it.
		document.add(new NumericDocValuesField("sortNo", e.getSortNo()));
		document.add(new StoredField("sortNo", e.getSortNo()));
		return document;
	}



	/*
	 * VectorEntity
	 */
	public static Document toDoc(VectorEntity e) {
		// The embedding is indexed for nearest-neighbour search with cosine similarity; Lucene
		// fixes the vector dimension per field, so every embedding must have the same length, and
		// the field is not stored.
		Document document = new Document();
		document.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		// type is whatever the entity carries, not a fixed class name as in the other entity
		// writers.
		document.add(new StringField("type", e.getType(), Field.Store.YES));
		document.add(new KnnFloatVectorField("embedding", e.getEmbedding(), VectorSimilarityFunction.COSINE));
		return document;
	}



	public static LireEntity toLireEntity(Document doc) {
		LireEntity e = new LireEntity();
		e.setLireType(getString(doc, "lireType"));
		e.setMediaType(getString(doc, "mediaType"));
		e.setMediaId(getString(doc, "mediaId"));
		e.setFilePath(getString(doc, "filePath"));
		e.setImageType(getString(doc, "imageType"));
		e.setImageData(getByte(doc, "imageData"));
		e.setTimeMs(getLong(doc, "time"));
		return e;
	}

	public static VectorEntity toVectorEntity(Document doc) {
		VectorEntity e = new VectorEntity();
		e.setDocId(getString(doc, "docId"));
		e.setType(getString(doc, "type"));
		
		String score = getString(doc, "score");
		if(Utils.isNotEmpty(score)){
			try {
				e.setScore(Float.parseFloat(score));
			} catch (Exception e2) {}
		}
		return e;
	}

	/*
	 * LireEntity -> LIRE image document, or null when the image can't be read
	 */
	public static Document toDoc(DocumentBuilder documentBuilder, LireEntity e) {
		// Returns null rather than throwing in three cases: no image bytes, bytes that ImageUtil
		// cannot decode, and any exception while building; callers must check for null before
		// adding the result to an index.
		if(e.getImageData() == null) {
			return null;
		}
		BufferedImage img = ImageUtil.toBufferedImage(e.getImageData());
		try {
			if(img == null) {
				System.err.println("toDoc toBufferedImage is null : " + e.getFilePath());
				return null;
			}
			// LIRE's createDocument extracts the builder's image features from the decoded image
			// under the given docId as identifier; the metadata fields are then appended to that
			// same document.
			Document doc = documentBuilder.createDocument(img, e.getDocId());
			doc.add(new StringField("ImageIdentifier", e.getDocId(), Field.Store.YES));
			doc.add(new StringField("lireType", e.getLireType(), Field.Store.YES));
			doc.add(new StringField("mediaId", e.getMediaId(), Field.Store.YES));//fileUUID
			doc.add(new StringField("filePath", e.getFilePath(), Field.Store.YES));
			doc.add(new StringField("mediaType", e.getMediaType(), Field.Store.YES));
			doc.add(new StringField("imageType", e.getImageType(), Field.Store.YES));
			if(e.getImageData() != null) {
				doc.add(new StoredField("imageData", e.getImageData()));
			}
			// time is both a doc value, so images can be sorted by it, and stored, so toLireEntity
			// can read it with getLong.
			doc.add(new NumericDocValuesField("time", e.getTimeMs()));
			doc.add(new StoredField("time", e.getTimeMs()));
			return doc;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage() + ":" + e.getFilePath());
		}
		return null;
	}

	public static LireEntity toLireEntity(MovieFileEntity mFile, ImageViewType imageType) {
		try {
			// Returns null when the file is not on disk, or when building the File throws; a null
			// path, for example, gives a NullPointerException that is printed and swallowed.
			File file = new File(mFile.getFilePath());
			if(!file.exists()) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		LireEntity lireEntity = new LireEntity();
		lireEntity.setMediaId(mFile.getFileUUID());
		lireEntity.setMediaType(mFile.getMediaType());
		lireEntity.setFilePath(mFile.getFilePath());
		lireEntity.setImageType(imageType.name());
		return lireEntity;
	}

	////////////////// FOR TimelineEntity //////////////////////////////////////
	public static TimelineEntity toTimelineEntity(Document doc) {
		// Reuses toTimelineEntityExceptImage for every other field and then adds the two image
		// byte arrays, so callers that need only metadata can call that method and leave the
		// images unset.
		TimelineEntity e = toTimelineEntityExceptImage(doc);
		e.setImageData(getByte(doc, "imageData"));
		e.setImageDataEnd(getByte(doc, "imageDataEnd"));
		return e;
	}

	public static TimelineEntity toTimelineEntityExceptImage(Document doc) {
		TimelineEntity e = new TimelineEntity();
		e.setDocId(getString(doc, "docId"));
		e.setMediaId(getString(doc, "mediaId"));
		e.setMediaType(getString(doc, "mediaType"));
		e.setTimelineType(getString(doc, "timelineType"));
		e.setFilePath(getString(doc, "filePath"));
		e.setLabel(getString(doc, "label"));
		e.setTimeMs(getLong(doc, "time"));
		e.setTimeMsEnd(getLong(doc, "timeEnd"));
		e.setThumbFrame(getLong(doc, "frame"));
		e.setTotalFrame(getLong(doc, "totalFrame"));
		e.setFps(getDouble(doc, "fps"));
		e.setMyRate(getInt(doc, "myRate"));
		e.setCreateDate(getLong(doc, "createDate"));
		// original
		e.setVideoCodec(getString(doc, "videoCodec"));
		e.setAudioCodec(getString(doc, "audioCodec"));
		e.setScreenSize(getString(doc, "screenSize"));
		e.setVideoLengthFile(getLong(doc, "videoLengthFile"));
		// version no
		e.setVersionNo(getInt(doc, "versionNo"));
		e.setVersion(getLong(doc, "version"));
		return e;
	}

	public static Document toDoc(TimelineEntity e) {
		// Unlike the other entity writers, no type field is added, so timeline documents cannot be
		// picked out by a type term.
		Document doc = new Document();
		// id
		doc.add(new StringField("docId", e.getDocId(), Field.Store.YES));
		doc.add(new StringField("mediaId", e.getMediaId(), Field.Store.YES));//fileUUID
		doc.add(new StringField("mediaType", e.getMediaType(), Field.Store.YES));
		// timelineType is stored as getName() of the entity's type object and comes back through
		// getString as a plain string passed to setTimelineType.
		doc.add(new StringField("timelineType", e.getTimelineType().getName(), Field.Store.YES));
		doc.add(new TextField("filePath", e.getFilePath(), Field.Store.YES));
		doc.add(new StringField("label", e.getLabel(), Field.Store.YES));
		// imageData is added unconditionally, so the start image must be present, while
		// imageDataEnd is written only when non-null.
		doc.add(new StoredField("imageData", e.getImageData()));
		if(e.getImageDataEnd() != null) {
			doc.add(new StoredField("imageDataEnd", e.getImageDataEnd()));
		}
		// Times, frame counts and fps are stored only, so they return with the document but cannot
		// be sorted on; only myRate and createDate also get doc values.
		doc.add(new StoredField("time", e.getTimeMs()));
		doc.add(new StoredField("timeEnd", e.getTimeMsEnd()));
		doc.add(new StoredField("frame", e.getThumbFrame()));
		doc.add(new StoredField("totalFrame", e.getTotalFrame()));
		doc.add(new StoredField("fps", e.getFps()));
		doc.add(new NumericDocValuesField("myRate", e.getMyRate()));
		doc.add(new StoredField("myRate", e.getMyRate()));
		doc.add(new NumericDocValuesField("createDate", e.getCreateDate()));
		doc.add(new StoredField("createDate", e.getCreateDate()));
		// original
		doc.add(new StoredField("videoCodec", e.getVideoCodec()));
		doc.add(new StoredField("audioCodec", e.getAudioCodec()));
		doc.add(new StoredField("screenSize", e.getScreenSize()));
		doc.add(new StoredField("videoLengthFile", e.getVideoLengthFile()));
		// version no
		doc.add(new StoredField("versionNo", e.getVersionNo()));
		doc.add(new StoredField("version", e.getVersion()));
		return doc;
	}
}
