/*
 * Stand-in for the game's native library "main", which no registry serves. It checks that the
 * picked file is a GBA ROM and writes the runtime's state files, each a small JSON object computed
 * from the ROM's header (title, game code) and size. It extracts no real game assets.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static char message[4352];

/* Writes dir/name; returns NULL, or the message when the file cannot be written. */
static const char *write_state(const char *dir, const char *name, const char *title,
                               const char *code, long size) {
  char path[4096];
  snprintf(path, sizeof path, "%s/%s", dir, name);
  FILE *out = fopen(path, "w");
  if (out != NULL) {
    fprintf(out, "{\"file\": \"%s\", \"title\": \"%s\", \"game_code\": \"%s\", \"rom_size\": %ld}\n",
            name, title, code, size);
    if (fclose(out) == 0) {
      return NULL;
    }
  }
  snprintf(message, sizeof message, "Ecriture impossible: %s", path);
  return message;
}

/* Copies len header bytes, keeping printable ones that need no JSON escape. */
static void header_text(const unsigned char *from, int len, char *to) {
  int n = 0;
  for (int i = 0; i < len && from[i] != 0; i++) {
    if (from[i] >= 0x20 && from[i] < 0x7f && from[i] != '"' && from[i] != '\\') {
      to[n++] = (char) from[i];
    }
  }
  to[n] = 0;
}

static const char *extract(const char *rom_path, const char *runtime_dir) {
  unsigned char header[192];
  FILE *rom = fopen(rom_path, "rb");
  if (rom == NULL) {
    return "ROM illisible";
  }
  size_t got = fread(header, 1, sizeof header, rom);
  fseek(rom, 0, SEEK_END);
  long size = ftell(rom);
  fclose(rom);
  if (got < sizeof header) {
    return "ROM GBA invalide: en-tete trop court";
  }
  if (header[0xB2] != 0x96) {
    return "ROM GBA invalide: octet fixe 0xB2 absent";
  }

  char title[13], code[5], assets[4096];
  header_text(header + 0xA0, 12, title);
  header_text(header + 0xAC, 4, code);
  snprintf(assets, sizeof assets, "%s/assets", runtime_dir);
  mkdir(assets, 0755); /* when it fails, writing the first file below says so */
  const char *error = write_state(assets, "gfx_groups.json", title, code, size);
  if (error == NULL) {
    error = write_state(assets, "palette_groups.json", title, code, size);
  }
  if (error == NULL) {
    error = write_state(assets, ".asset_build_state.json", title, code, size);
  }
  if (error == NULL) {
    error = write_state(runtime_dir, "android_extract_state.json", title, code, size);
  }
  return error;
}

JNIEXPORT jstring JNICALL Java_com_daldetra_tmc_BootstrapActivity_nativeExtractAssets(
    JNIEnv *env, jclass cls, jstring rom_path, jstring runtime_dir) {
  const char *rom = (*env)->GetStringUTFChars(env, rom_path, NULL);
  const char *dir = (*env)->GetStringUTFChars(env, runtime_dir, NULL);
  const char *error = extract(rom, dir);
  (*env)->ReleaseStringUTFChars(env, rom_path, rom);
  (*env)->ReleaseStringUTFChars(env, runtime_dir, dir);
  return error == NULL ? NULL : (*env)->NewStringUTF(env, error);
}
