package com.brametix.indexer.helper;

import com.brametix.dbs.AMDB;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.operator.ARIndexSearcher;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.indexer.operator.IARIndexSearcher;
import com.brametix.indexer.operator.IARIndexWriter;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.model.type.ImageViewType;
import com.brametix.model.type.MediaType;
import com.brametix.util.ImageUtil;
import com.brametix.util.PatternUtil;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.semanticmetadata.lire.builders.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;

public class EntityMapper {
	/**
	 * Lazily created in getInstance; package-private and static, so it is shared by every caller
	 * of getInstance.
	 */
	static EntityMapper INSTANCE = null;
	
	/**
	 * Builds the instance and runs init only on the first call, when INSTANCE is still null; later
	 * calls return that same object. Only index and search need an instance, because every mapping
	 * method is static.
	 */
	public static EntityMapper getInstance() {
		if(INSTANCE==null) {
			INSTANCE = new EntityMapper();
			INSTANCE.init();
		}
		return INSTANCE;
	}

	private void init() {
		
	}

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
	 * StringField values are indexed as one untokenized term, so they match only exact lookups
	 * such as the docId term search. TextField values are analyzed into words, so title, desc,
	 * tags and names can be searched by word.
	 */
	public static Document toDoc(MovieFileEntity entity) {
		Document doc = new Document();
		// docId is the key the search method queries by, and probably the key
		// indexWriter.updateIndex replaces documents by.
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));

		// Each entity's document carries its class simple name under "type", so documents of
		// different kinds can be told apart.
		doc.add(new StringField("type", MovieFileEntity.class.getSimpleName(), Field.Store.YES));

		doc.add(new StringField("filePath", entity.getFilePath(), Field.Store.YES));
		doc.add(new StringField("mediaType", entity.getMediaType(), Field.Store.YES));
		doc.add(new StringField("mediaGroup", entity.getMediaGroup(), Field.Store.YES));
		doc.add(new StringField("region", entity.getRegion(), Field.Store.YES));
		doc.add(new StringField("partNo", entity.getPartNo(), Field.Store.YES));
		doc.add(new StringField("coverUrl", entity.getCoverUrl(), Field.Store.YES));

		doc.add(new StringField("director", entity.getDirector(), Field.Store.YES));
		
		doc.add(new StringField("refUrl", entity.getRefUrl(), Field.Store.YES));
		
		doc.add(new StringField("metaAudioCodec", entity.getMetaAudioCodec(), Field.Store.YES));
		doc.add(new StringField("metaVideoCodec", entity.getMetaVideoCodec(), Field.Store.YES));
		doc.add(new StringField("metaEncoder", entity.getMetaEncoder(), Field.Store.YES));
		doc.add(new StringField("metaCreationTime", entity.getMetaCreationTime(), Field.Store.YES));
		doc.add(new StringField("partGubun", entity.getPartGubun(), Field.Store.YES));
		doc.add(new StringField("fileUUID", entity.getFileUUID(), Field.Store.YES));
		doc.add(new StringField("regDate", entity.getRegDate(), Field.Store.YES));

		doc.add(new TextField("releasedDate", entity.getReleasedDate(), Field.Store.YES));
		doc.add(new TextField("label", entity.getLabel(), Field.Store.YES));
		
		doc.add(new TextField("entName", entity.getEntName(), Field.Store.YES));
		doc.add(new TextField("category", entity.getCategory(), Field.Store.YES));
		doc.add(new TextField("myTag", entity.getMyTag(), Field.Store.YES));
		doc.add(new TextField("myGroup", entity.getMyGroup(), Field.Store.YES));
		
		doc.add(new TextField("maker", entity.getMaker(), Field.Store.YES));

		doc.add(new TextField("metaTitle", entity.getMetaTitle(), Field.Store.YES));
		doc.add(new TextField("metaComment", entity.getMetaComment(), Field.Store.YES));
		doc.add(new TextField("metaScreenSize", entity.getMetaScreenSize(), Field.Store.YES));
		doc.add(new TextField("title", entity.getTitle(), Field.Store.YES));
		doc.add(new TextField("desc", entity.getDesc(), Field.Store.YES));

		// A NumericDocValuesField is not stored and cannot be read back from a hit, so a
		// StoredField with the same name is added for retrieval. The doc values copy serves
		// sorting and numeric access.
		doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
		doc.add(new StoredField("myRate", entity.getMyRate()));
		doc.add(new NumericDocValuesField("netRate", entity.getNetRate()));
		doc.add(new StoredField("netRate", entity.getNetRate()));
		doc.add(new NumericDocValuesField("videoLengthFile", entity.getVideoLengthFile()));
		doc.add(new StoredField("videoLengthFile", entity.getVideoLengthFile()));

		
		// The binary fields are added only when the arrays are non-null, so the reader must accept
		// a missing thumb or cover.
		if (entity.getThumb() != null)
			doc.add(new StoredField("thumb", entity.getThumb()));
		
		if (entity.getCover() != null)
			doc.add(new StoredField("cover", entity.getCover()));
		
		return doc;
	}
	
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
	 * Unlike the movie mapping, every text property, desc included, is a StringField, so actor
	 * fields match only on their exact full value.
	 */
	public static Document toDoc(ActorEntity entity) {
		Document doc = new Document();
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));
		
		doc.add(new StringField("type", ActorEntity.class.getSimpleName(), Field.Store.YES));

		doc.add(new StringField("entId", entity.getEntId(), Field.Store.YES));
		
		doc.add(new StringField("entName", entity.getEntName(), Field.Store.YES));
		doc.add(new StringField("entType", entity.getEntType(), Field.Store.YES));
		doc.add(new StringField("entGubun", entity.getEntGubun(), Field.Store.YES));
		doc.add(new StringField("entNation", entity.getEntNation(), Field.Store.YES));
		doc.add(new StringField("debut", entity.getDebut(), Field.Store.YES));
		doc.add(new StringField("birthDate", entity.getBirthDate(), Field.Store.YES));
		doc.add(new StringField("entImageUrl", entity.getEntImageUrl(), Field.Store.YES));
		doc.add(new StringField("height", entity.getHeight(), Field.Store.YES));
		doc.add(new StringField("desc", entity.getDesc(), Field.Store.YES));
		doc.add(new StringField("refUrl", entity.getRefUrl(), Field.Store.YES));

		doc.add(new StringField("entNameKor", entity.getEntNameKor(), Field.Store.YES));
		doc.add(new StringField("entNameJap", entity.getEntNameJap(), Field.Store.YES));
		doc.add(new StringField("bodySize", entity.getBodySize(), Field.Store.YES));
		doc.add(new StringField("cupSize", entity.getCupSize(), Field.Store.YES));

		// Same pairing as the movie ratings: doc values for sorting, stored value so toActorEntity
		// can read myRate through getInt.
		doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
		doc.add(new StoredField("myRate", entity.getMyRate()));

		// entImage is optional, which matches getByte returning null when the field is absent.
		if (entity.getEntImage() != null)
			doc.add(new StoredField("entImage", entity.getEntImage()));
		
		return doc;
	}

	/**
	 * sortNo, myRate and myTag are all read through getInt, so any value that fails the numeric
	 * check becomes 0.
	 */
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

	/**
	 * Every text property is a StringField matched on its exact value; myRate and sortNo get doc
	 * values plus stored copies.
	 */
	public static Document toDoc(CategoryEntity entity) {
		Document doc = new Document();
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));
		
		doc.add(new StringField("type", CategoryEntity.class.getSimpleName(), Field.Store.YES));
		
		doc.add(new StringField("categoryType", entity.getCategoryType(), Field.Store.YES));
		doc.add(new StringField("categoryGroup", entity.getCategoryGroup(), Field.Store.YES));
		doc.add(new StringField("categoryName", entity.getCategoryName(), Field.Store.YES));
		doc.add(new StringField("categoryNameKor", entity.getCategoryNameKor(), Field.Store.YES));
		doc.add(new StringField("categoryNameJap", entity.getCategoryNameJap(), Field.Store.YES));

		doc.add(new StringField("desc", entity.getDesc(), Field.Store.YES));
		doc.add(new StringField("refUrl", entity.getRefUrl(), Field.Store.YES));
		doc.add(new StringField("flag", entity.getFlag(), Field.Store.YES));

		doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
		doc.add(new StoredField("myRate", entity.getMyRate()));

		doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
		doc.add(new StoredField("sortNo", entity.getSortNo()));

		// myTag is stored only, with no doc values field, so it can be read back but not used by a
		// doc-values sort.
		doc.add(new StoredField("myTag", entity.getMyTag()));

		return doc;
	}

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
	 * Only sortNo is numeric here, so it alone gets both a doc values field and a stored copy.
	 */
	public static Document toDoc(NationGroupEntity entity) {
		Document doc = new Document();
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));

		doc.add(new StringField("type", NationGroupEntity.class.getSimpleName(), Field.Store.YES));

		doc.add(new StringField("mediaType", entity.getMediaType(), Field.Store.YES));
		doc.add(new StringField("nationGroup", entity.getNationGroup(), Field.Store.YES));
		doc.add(new StringField("nationName", entity.getNationName(), Field.Store.YES));
		doc.add(new StringField("description", entity.getDescription(), Field.Store.YES));
		doc.add(new StringField("icon", entity.getIcon(), Field.Store.YES));

		doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
		doc.add(new StoredField("sortNo", entity.getSortNo()));

		return doc;
	}

	/**
	 * Writes groupId, parentGroupId and sortNo as numeric doc values plus stored copies; the text
	 * properties are exact-match StringFields.
	 */
	public static Document toDoc(MyGroupEntity entity) {
		Document doc = new Document();
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));

		doc.add(new StringField("type", MyGroupEntity.class.getSimpleName(), Field.Store.YES));

		doc.add(new NumericDocValuesField("groupId", entity.getGroupId()));
		doc.add(new StoredField("groupId", entity.getGroupId()));

		doc.add(new NumericDocValuesField("parentGroupId", entity.getParentGroupId()));
		doc.add(new StoredField("parentGroupId", entity.getParentGroupId()));

		doc.add(new NumericDocValuesField("sortNo", entity.getSortNo()));
		doc.add(new StoredField("sortNo", entity.getSortNo()));

		doc.add(new StringField("groupName", entity.getGroupName(), Field.Store.YES));
		doc.add(new StringField("status", entity.getStatus(), Field.Store.YES));
		doc.add(new StringField("mediaType", entity.getMediaType(), Field.Store.YES));
		doc.add(new StringField("groupType", entity.getGroupType(), Field.Store.YES));
		
		doc.add(new StringField("iconName", entity.getIconName(), Field.Store.YES));
		doc.add(new StringField("groupDesc", entity.getGroupDesc(), Field.Store.YES));
		doc.add(new StringField("regDate", entity.getRegDate(), Field.Store.YES));

		return doc;
	}

	public static LireEntity toLireEntity(Document doc) {
		LireEntity entity = new LireEntity();
		
		entity.setDocId(getString(doc, "ImageIdentifier"));
 		entity.setMediaType(getString(doc, "mediaType"));
 		
		entity.setFilePath(getString(doc, "filePath"));
		
		// Any exception from FileUtil.getFileName is swallowed, and fileName is then simply left
		// unset.
		try {
			String fileName = FileUtil.getFileName(entity.getFilePath());
			entity.setFileName(fileName);	
		}catch(Exception e) {}
		
		entity.setImageType(getString(doc, "imageType"));
		entity.setImageData(getByte(doc, "imageData"));
		// "time" comes back as the text of its StoredField, parsed by getLong; a value that fails
		// the numeric check gives 0.
		entity.setTime(getLong(doc, "time"));
		
		return entity;
	}
	
	/**
	 * Returns null instead of a document in two cases: when the entity has no image bytes, or when
	 * the bytes cannot be decoded to a BufferedImage. Callers must check for null before handing
	 * the result to a writer.
	 */
	public static Document toDoc(DocumentBuilder builder, LireEntity entity) throws FileNotFoundException {
		if(entity.getImageData()==null) {
			return null;
		}
		
		// Decoding happens outside the try block, so any exception thrown by
		// ImageUtil.toBufferedImage reaches the caller instead of the catch below.
		BufferedImage img = ImageUtil.toBufferedImage(entity.getImageData());
		
		try {
			if(img==null) {
				System.err.println("toDoc toBufferedImage is null : "+entity.getFilePath());
				return null;
			}
			
			// The LIRE DocumentBuilder creates the document from the decoded image and the docId.
			// The fields added after it are the ones toLireEntity reads back.
			Document doc = builder.createDocument(img, entity.getDocId());
			doc.add(new StringField("ImageIdentifier", entity.getDocId(), Field.Store.YES));
			doc.add(new StringField("type", LireEntity.class.getSimpleName(), Field.Store.YES));
			doc.add(new StringField("filePath", entity.getFilePath(), Field.Store.YES));
			doc.add(new StringField("mediaType", entity.getMediaType(), Field.Store.YES));
			doc.add(new StringField("imageType", entity.getImageType(), Field.Store.YES));
			if(entity.getImageData()!=null)
				doc.add(new StoredField("imageData", entity.getImageData()));
			// time is added twice: as doc values for sorting and as a stored value so that getLong
			// can read it back.
			doc.add(new NumericDocValuesField("time", entity.getTime()));
			doc.add(new StoredField("time", entity.getTime()));
			
			return doc;
			
		} catch (Exception e) {
			// A failure while building the document is printed together with the file path, and
			// the method then falls through to return null.
			e.printStackTrace();
			System.err.println(e.getMessage()+":"+entity.getFilePath());
		} 
		return null;
	}

	public static LireEntity toLireEntity(MovieFileEntity mFile, ImageViewType imageType) {
		try {
			File file = new File(mFile.getFilePath());
			if(!file.exists()) return null;			
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
			
		LireEntity entity = new LireEntity();
		entity.setDocId(mFile.getDocId());
		entity.setMediaType(mFile.getMediaType());
		entity.setFilePath(mFile.getFilePath());
		entity.setFileName(mFile.getFileName());
		// The enum constant's name, e.g. a constant THUMB gives "THUMB", is what gets stored under
		// imageType.
		entity.setImageType(imageType.name());
		
		return entity;
	}

	/**
	 * Stored field names differ from the property names in two places: "time" fills timeMs and
	 * "frame" fills thumbFrame. fps is parsed by getDouble and version by getLong.
	 */
	public static TimelineEntity toTimelineEntity(Document doc) {
		TimelineEntity entity = new TimelineEntity();
		
		entity.setDocId(getString(doc, "docId"));
		entity.setMediaId(getString(doc, "mediaId"));
		entity.setMediaType(getString(doc, "mediaType"));
		entity.setTimelineType(getString(doc, "timelineType"));
		entity.setFileName(getString(doc, "fileName"));
		entity.setPartNo(getString(doc, "partNo"));
		
		entity.setImageData(getByte(doc, "imageData"));
		entity.setLabel(getString(doc, "label"));
		entity.setTimeMs(getLong(doc, "time"));
		entity.setThumbFrame(getLong(doc, "frame"));
		entity.setFps(getDouble(doc, "fps"));
		entity.setMyRate(getInt(doc, "myRate"));
		entity.setCreateDate(getLong(doc, "createDate"));
		
		entity.setVersion(getLong(doc, "version"));
		
		return entity;
	}

	/**
	 * No "type" field is added to timeline documents. time, frame, fps and version are stored
	 * only, while myRate and createDate also get doc values so they can be sorted.
	 */
	public static Document toDoc(TimelineEntity entity) {
		Document doc = new Document();
		doc.add(new StringField("docId", entity.getDocId(), Field.Store.YES));
		doc.add(new StringField("mediaId", entity.getMediaId(), Field.Store.YES));
		// Stored as the string from getName, which toTimelineEntity later reads back as plain
		// text.
		doc.add(new StringField("timelineType", entity.getTimelineType().getName(), Field.Store.YES));
		doc.add(new StringField("mediaType", entity.getMediaType(), Field.Store.YES));
		doc.add(new StringField("partNo", entity.getPartNo(), Field.Store.YES));
		// fileName is the only TextField here, so it is searchable by word; the other text
		// properties match only exactly.
		doc.add(new TextField("fileName", entity.getFileName(), Field.Store.YES));
		doc.add(new StringField("label", entity.getLabel(), Field.Store.YES));
		
		doc.add(new StoredField("imageData", entity.getImageData()));
		doc.add(new StoredField("time", entity.getTimeMs()));
		doc.add(new StoredField("frame", entity.getThumbFrame()));
		doc.add(new StoredField("fps", entity.getFps()));
		
		doc.add(new NumericDocValuesField("myRate", entity.getMyRate()));
		doc.add(new StoredField("myRate", entity.getMyRate()));

		doc.add(new NumericDocValuesField("createDate", entity.getCreateDate()));
		doc.add(new StoredField("createDate", entity.getCreateDate()));

		doc.add(new StoredField("version", entity.getVersion()));
		
		return doc;
	}
	
	/**
	 * Returns the first stored string value of the field, replaced by "" whenever Utils.isEmpty
	 * reports it empty, so callers get "" rather than an empty value.
	 */
	public static String getString(Document doc, String fieldName) {
		String str = doc.get(fieldName);
		if (Utils.isEmpty(str))
			str = "";
		return str;
	}

	/**
	 * Parses the stored text only when PatternUtil.isNum accepts it; otherwise the result is 0,
	 * which looks the same as a stored 0.
	 */
	public static int getInt(Document doc, String fieldName) {
		String str = doc.get(fieldName);
		if (PatternUtil.isNum(str))
			return Integer.parseInt(str);
		return 0;
	}

	/**
	 * Same rule as getInt but with Long.parseLong, used for time, frame, createDate and version.
	 */
	public static long getLong(Document doc, String fieldName) {
		String str = doc.get(fieldName);
		if (PatternUtil.isNum(str))
			return Long.parseLong(str);
		return 0;
	}

	/**
	 * Same rule again with Double.parseDouble; the timeline fps value is read through this.
	 */
	public static double getDouble(Document doc, String fieldName) {
		String str = doc.get(fieldName);
		if (PatternUtil.isNum(str))
			return Double.parseDouble(str);
		return 0;
	}

	/**
	 * Float counterpart of the numeric readers, with the same fallback to 0.
	 */
	public static float getFloat(Document doc, String fieldName) {
		String str = doc.get(fieldName);
		if (PatternUtil.isNum(str))
			return Float.parseFloat(str);
		return 0;
	}

	/**
	 * Returns the backing array of the field's BytesRef as it is, or null when the document has no
	 * binary value under that name.
	 */
	public static byte[] getByte(Document doc, String fieldName) {
		BytesRef v = doc.getBinaryValue(fieldName);
		if (v != null && v.bytes != null)
			return v.bytes;
		return null;
	}
	
	/**
	 * Loads every movie file of MediaType.Adult from AMDB and writes one document per entity to
	 * the AMFile index, then commits once after the loop. If an exception occurs partway, the
	 * commit is skipped, but the writer is still closed in finally.
	 */
	public void index() {
		List<MovieFileEntity> list = AMDB.getMovieFileDB().getMovieFileAll(MediaType.Adult);

		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.AMFile);

			int i = 0;
			for (MovieFileEntity entity : list) {
				Document doc = toDoc(entity);
				
				indexWriter.updateIndex(doc);
				
				// i counts from 0, so the printed number is the zero-based position of the entity
				// in the list.
				System.out.println(i + ":" + entity.getDocId() + " | " + entity.toString());
				i++;
			}
			indexWriter.commit();
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The writer is closed whether or not the loop finished, and only when getInstance
			// returned one.
			if (indexWriter != null)
				indexWriter.close();
		}

	}

	/**
	 * Runs a term lookup on docId in the AMFile index and prints the entity only when exactly one
	 * document matches; with zero or several hits it prints nothing.
	 */
	public void search(String docId) {
		IARIndexSearcher indexSearcher = null;
		try {
			indexSearcher = new ARIndexSearcher(IndexerType.AMFile);
			// docId is a StringField, so the term must equal the stored identifier exactly.
			List<Document> list = indexSearcher.searchTerm("docId", docId);
			
			if(Utils.isNotEmpty(list) && list.size()==1 ) {
				Document doc = list.get(0);
				MovieFileEntity entity = toMovieFileEntity(doc);
				
				System.out.println(entity.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The searcher is closed in finally, so a failed lookup still releases it.
			if(indexSearcher!=null)
				indexSearcher.close();
		} 
	}
	
	/**
	 * Running the class directly rebuilds the AMFile index from the database through the shared
	 * instance.
	 */
	public static void main(String[] args) {
		EntityMapper.getInstance().index();
	}

}
