/*
 * Declares the SQL of the DAOs as MyBatis annotations. The script forms add a WHERE clause only
 * when their filter parameter is non-null, so null selects all rows. Each list query orders its
 * rows by filePath, entName or sortNo.
 */
package com.brametix.dbs;

import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.entity.VideoInfoEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The statements of the DAOs. A column name passed in is checked by the caller.
 */
public interface AMDBMapper {

	/**
	 * A null mediaType drops the WHERE clause and returns every row, with the thumb and cover
	 * blobs included.
	 */
	@Select("<script>SELECT * FROM MovieFile <if test='mediaType != null'>WHERE mediaType = #{mediaType}</if> ORDER BY filePath</script>")
	List<MovieFileEntity> selectMovieFiles(@Param("mediaType") String mediaType);

	/**
	 * ${column} is pasted into the SQL text while #{value} is bound as a parameter; MovieFileDB
	 * passes only fileUUID or filePath.
	 */
	@Select("SELECT * FROM MovieFile WHERE ${column} = #{value} ORDER BY filePath")
	List<MovieFileEntity> selectMovieFilesBy(@Param("column") String column, @Param("value") String value);

	@Select("SELECT fileUUID, filePath, mediaType FROM MovieFile ORDER BY filePath")
	List<VideoInfoEntity> selectVideoInfos();

	@Select("SELECT filePath, fileUUID FROM MovieFile ORDER BY filePath")
	List<MovieFileEntity> selectPathsAndUUIDs();

	/**
	 * Returns how many rows were removed, 0 when no row has that path.
	 */
	@Delete("DELETE FROM MovieFile WHERE filePath = #{filePath}")
	int deleteMovieFile(@Param("filePath") String filePath);

	@Select("<script>SELECT * FROM Actor <if test='entName != null'>WHERE entName = #{entName}</if> ORDER BY entName</script>")
	List<ActorEntity> selectActors(@Param("entName") String entName);

	@Select("<script>SELECT * FROM NationGroup <if test='mediaType != null'>WHERE mediaType = #{mediaType}</if> ORDER BY sortNo</script>")
	List<NationGroupEntity> selectNationGroups(@Param("mediaType") String mediaType);

	/**
	 * myTag is compared only when categoryType is given. With null both filters drop, so the myTag
	 * argument has no effect.
	 */
	@Select("<script>SELECT * FROM CategoryNew <if test='categoryType != null'>WHERE categoryType = #{categoryType} AND myTag = #{myTag}</if> ORDER BY sortNo</script>")
	List<CategoryEntity> selectCategories(@Param("categoryType") String categoryType, @Param("myTag") int myTag);

	@Select("SELECT * FROM MyGroup ORDER BY sortNo")
	List<MyGroupEntity> selectMyGroups();
}
