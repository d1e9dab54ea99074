/*
 * Parses an in-memory skin package into an ordered map of entry path to decompressed bytes, and
 * rejects anything malformed with IllegalArgumentException. unpack reads one little-endian
 * ByteBuffer front to back: first the header, then each entry's fields, name and payload. Flagged
 * payloads go through inflate, and every entry is checked for length and fnv1a64 before it is
 * stored. Truncated input fails as BufferUnderflowException from the buffer reads.
 */
package app.branorel.central.webskin

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.InflaterInputStream

/**
 * Leitura defensiva de pacotes `.evskin` versão 1.
 *
 * Formato binário (little-endian): magic, versão, número de entradas e, para
 * cada entrada, tamanho do nome, tamanho original, tamanho armazenado,
 * checksum FNV-1a 64 do conteúdo já descompactado, flags, nome e conteúdo.
 * O pacote é validado por inteiro antes de ser devolvido.
 */
object EvSkinPackage {
    const val MAGIC = "EVSKIN01"

    private const val VERSION = 1
    private const val MAX_BYTES = 32 * 1024 * 1024
    private const val MAX_ENTRIES = 200

    private val SEGMENT = Regex("^[A-Za-z0-9_][A-Za-z0-9_.-]*$")

    /** Entradas do pacote, nome relativo → bytes já descompactados. */
    fun unpack(bytes: ByteArray): Map<String, ByteArray> {
        // 16 is the smallest possible header: 8 magic bytes, a 4-byte version and a 4-byte entry
        // count.
        require(bytes.size in 16..MAX_BYTES) { "pacote .evskin fora do tamanho" }

        val magic = bytes.copyOfRange(0, MAGIC.length).decodeToString()
        require(magic == MAGIC) { "magic $MAGIC ausente" }

        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        (header as Buffer).position(MAGIC.length)
        require(header.int == VERSION) { "versão de .evskin não suportada" }

        val count = header.int
        require(count in 1..MAX_ENTRIES) { "quantidade de entradas inválida" }

        val result = LinkedHashMap<String, ByteArray>(count)
        repeat(count) {
            val nameLen = header.int
            val rawSize = header.long
            val packedSize = header.long
            val checksum = header.long
            val flags = header.get().toInt()
            // Both sizes are capped at MAX_BYTES, so the packedSize.toInt() call below cannot
            // overflow.
            require(nameLen in 1..4096 && rawSize in 0..MAX_BYTES && packedSize in 0..MAX_BYTES)
            val name = ByteArray(nameLen).also { header.get(it) }.toString(Charsets.UTF_8)
            require(validName(name)) { "caminho inválido no .evskin" }
            require(name !in result) { "entrada repetida no .evskin" }
            val packed = ByteArray(packedSize.toInt()).also { header.get(it) }
            // bit 0 das flags: conteúdo compactado com deflate
            val content = if ((flags and 1) == 1) {
                inflate(packed, rawSize)
            } else {
                packed
            }
            // The check runs on the decompressed bytes, so stored and deflated entries are
            // verified the same way.
            require(content.size.toLong() == rawSize && fnv1a64(content) == checksum) {
                "conteúdo corrompido no .evskin"
            }
            result[name] = content
        }
        // Every byte must belong to an entry, so any trailing data is rejected.
        require(!header.hasRemaining()) { "bytes sobrando no .evskin" }
        return result
    }

    /** Descompacta no máximo pouco além de [limit] bytes; o tamanho é conferido depois. */
    private fun inflate(packed: ByteArray, limit: Long): ByteArray =
        InflaterInputStream(ByteArrayInputStream(packed)).use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0L
            // With limit 100, the first full read returns 8192 bytes and ends the loop. unpack
            // then rejects the length mismatch.
            while (total <= limit) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                total += n
            }
            out.toByteArray()
        }

    /**
     * Splitting "a//b" or "a/" yields empty segments, which the regex rejects. It also rejects "."
     * and "..", since a segment must start with a letter, digit or underscore.
     */
    private fun validName(name: String): Boolean =
        name.isNotEmpty() &&
            !name.startsWith("/") &&
            '\\' !in name &&
            name.split('/').all { SEGMENT.matches(it) }

    private fun fnv1a64(bytes: ByteArray): Long {
        var hash = -0x340d631b7bdddcdbL // 14695981039346656037
        for (byte in bytes) {
            // Masking with 0xff stops negative bytes from sign-extending. The Long multiplication
            // wraps modulo 2^64.
            hash = hash xor (byte.toLong() and 0xff)
            hash *= 1099511628211L
        }
        return hash
    }
}
