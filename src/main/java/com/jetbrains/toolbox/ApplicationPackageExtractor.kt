/*
 * Unpacks tool packages into a destination directory: zip files, and gzip-compressed tar for any
 * other type. Each entry passes through one write routine, which can strip a shared top folder,
 * creates the directory, symlink or file, and on systems other than Windows sets POSIX permissions
 * from the entry's mode. A zip is listed up front. When stripping is asked for, a tar is read
 * twice, once to list the names and once to extract, because the stream only reads forward.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/** Unpacks tool packages (tar.gz, zip) with their file modes and symlinks. */
object ApplicationPackageExtractor {
  /**
   * Zip with the paths kept as stored.
   */
  fun extractZip(archive: File, dest: File) = extract(archive, "zip", dest, false)

  /** With [stripTopFolder] the single folder at the top of the archive is left out of the paths. */
  fun extract(archive: File, type: String, dest: File, stripTopFolder: Boolean) {
    dest.mkdirs()
    if (type == "zip") ZipFile.builder().setFile(archive).get().use { zip ->
      val entries = zip.entries.toList()
      // Stripping applies only when the archive really has a single top folder; otherwise paths
      // stay as stored.
      val strip = stripTopFolder && entries.singleTopFolder()
      for (entry in entries) write(
        entry,
        dest,
        strip,
        entry.unixMode,
        if (entry.isUnixSymlink) zip.getUnixSymlink(entry) else null
      ) {
        zip.getInputStream(entry).use { input -> it.outputStream().use(input::copyTo) }
      }
    } else {
      // This pass only lists names; the archive is opened again below to extract.
      val strip = stripTopFolder && tar(archive).use { generateSequence { it.nextEntry }.toList() }.singleTopFolder()
      tar(archive).use { input ->
        generateSequence { input.nextEntry }.forEach { entry ->
          write(entry, dest, strip, entry.mode, entry.linkName.takeIf { entry.isSymbolicLink }) { file ->
            file.outputStream().use(input::copyTo)
          }
        }
      }
    }
  }

  private fun tar(archive: File) = TarArchiveInputStream(GzipCompressorInputStream(archive.inputStream().buffered()))

  /**
   * True when every name starts with the same segment and at least one goes deeper: idea-1/ and
   * idea-1/bin/x give true, while a single readme or two top folders give false.
   */
  private fun List<ArchiveEntry>.singleTopFolder() =
    mapTo(HashSet()) { it.name.substringBefore('/') }.size == 1 && any { '/' in it.name.trimEnd('/') }

  private fun write(entry: ArchiveEntry, dest: File, strip: Boolean, mode: Int, link: String?, copy: (File) -> Unit) {
    // The default of "" turns the top folder entry idea-1/ into an empty path, which is skipped
    // below, and idea-1/bin/x into bin/x.
    val path = if (strip) entry.name.substringAfter('/', "") else entry.name
    if (path.trimEnd('/').isEmpty()) return
    val file = getPathUnderRootDirectory(dest, path)
    // Parents are made first, since a file entry may come before its directory entry.
    file.parentFile.mkdirs()
    when {
      entry.isDirectory -> file.mkdirs()
      // The link target is stored as written in the archive, not resolved against dest.
      link != null -> Files.createSymbolicLink(file.toPath(), File(link).toPath())
      else -> copy(file)
    }
    // Only the low nine bits count, and a mode without any of them keeps the default permissions.
    // Symlinks are skipped, because setting permissions would follow the link.
    if (link == null && mode and 0x1ff != 0 && !OS.isWindows)
      Files.setPosixFilePermissions(file.toPath(), permissions(mode))
  }

  /**
   * PosixFilePermission lists owner, group and others, each read, write and execute, so index i
   * tests bit 0x100 shr i: mode 0755 gives the owner all three and group and others read and
   * execute.
   */
  private fun permissions(mode: Int) =
    PosixFilePermission.entries.filterIndexedTo(HashSet()) { i, _ -> mode and (0x100 shr i) != 0 }
}
