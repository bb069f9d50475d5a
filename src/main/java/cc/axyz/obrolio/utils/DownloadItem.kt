/*
 * Describes one resource to fetch: a primary url, further urls, a local file name, type tags, a
 * display description and an md5 string. Equality and hashing cover all six fields, so items act
 * as values in sets and maps.
 */
package cc.axyz.obrolio.utils

/**
 * 下载项类，表示一个待下载的资源
 *
 * @property url 资源的下载地址
 * @property fileName 保存到本地的文件名
 * @property description 资源描述 (用于UI显示)
 * @constructor 创建下载项
 */
class DownloadItem(
    val url: String,
    val urls: List<String>,
    val fileName: String,
    val type: List<String>,
    val description: String,
    val md5: String
) {
    /**
     * For single-url items: urls becomes an empty list and md5 is left blank.
     */
    constructor(url: String, fileName: String, description: String, type: List<String>) : this(
        url = url,
        urls = listOf(),
        fileName = fileName,
        type = type,
        description = description,
        md5 = ""
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadItem) return false
        if (url != other.url) return false
        // urls and type compare as lists, so the same elements in a different order make the items
        // unequal.
        if (urls != other.urls) return false
        if (fileName != other.fileName) return false
        if (type != other.type) return false
        if (description != other.description) return false
        if (md5 != other.md5) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds every field in declaration order with factor 31, matching exactly the fields that
        // equals checks.
        var result = url.hashCode()
        result = 31 * result + urls.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + md5.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadItem(url=$url, urls=$urls, fileName=$fileName, type=$type, description=$description, md5=$md5)"
    }
}
