/*
 * A stand-in for the native place search library libpsplacesjni.so (class org.velsatia.geoutil.GeoUtil),
 * whose code and place database can't be had here. It searches its own plain place file, the path given
 * to open() (the app opens ROOT/places/psplaces.dat), read again on every search.
 *
 * Place file: UTF-8 text, one place a line, '#' starts a comment line, fields separated by ';':
 *   country;region;part;city;street;number;orientation number;postcode;x;y
 * x and y are the place in the app's map grid (Waypoint.mapProjection, metres), as the answer carries them.
 *
 * An answer is "|"-separated records, each the 13 ','-separated fields SearchActivity reads:
 *   country,region,part,city,street,1,number,orientation number,postcode,,,x,y
 * and "" when nothing matches.
 * - searchAnyB: places whose "city part street number/orientation" text holds every word of the query
 *   (case ignored; with setoptSearchOnlyWords(true) each word must start a word of the text), in file
 *   order, at most setoptMaxResultCount of them (0: no limit).
 * - searchPSC: places whose postcode equals the query, spaces ignored, same limit.
 * - init: back to the default options (whole words off, no limit); open: keeps the path, true when the
 *   file can be read. GeoUtil's other natives are not called by the app and are not provided here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char placesPath[4096];
static int onlyWords = 0;
static int maxCount = 0;

/* lower case of a UTF-8 text: ASCII, Latin-1 and Latin Extended-A letters (enough for Czech names) */
static void lower(char *s)
{
	unsigned char *p = (unsigned char *) s;
	while (*p) {
		if (*p < 0x80) {
			if (*p >= 'A' && *p <= 'Z')
				*p += 32;
			p++;
		} else if ((*p & 0xE0) == 0xC0 && p[1]) {
			int c = ((p[0] & 0x1F) << 6) | (p[1] & 0x3F);
			if (c >= 0xC0 && c <= 0xDE && c != 0xD7)
				c += 0x20;
			else if (((c >= 0x100 && c <= 0x137) || (c >= 0x14A && c <= 0x177)) && c % 2 == 0)
				c++;
			else if (((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) && c % 2 == 1)
				c++;
			p[0] = 0xC0 | (c >> 6);
			p[1] = 0x80 | (c & 0x3F);
			p += 2;
		} else
			p++;
	}
}

/* splits a place line into its 10 fields; 0 when it has fewer */
static int fields(char *line, char **f)
{
	int n = 0;
	f[n++] = line;
	for (char *p = line; *p && n < 10; p++)
		if (*p == ';') {
			*p = 0;
			f[n++] = p + 1;
		}
	return n == 10;
}

static int matches(const char *text, const char *word)
{
	for (const char *p = strstr(text, word); p != NULL; p = strstr(p + 1, word))
		if (!onlyWords || p == text || p[-1] == ' ')
			return 1;
	return 0;
}

/* all places that the query selects (by words, or by postcode when psc), as the answer text */
static jstring search(JNIEnv *env, const char *query, int psc)
{
	FILE *file = fopen(placesPath, "r");
	size_t size = 1024, len = 0;
	char *out = malloc(size);
	out[0] = 0;
	if (file != NULL) {
		char q[1024], line[2048], text[2048], *f[10];
		snprintf(q, sizeof(q), "%s", query);
		lower(q);
		int count = 0;
		while ((maxCount == 0 || count < maxCount) && fgets(line, sizeof(line), file) != NULL) {
			line[strcspn(line, "\r\n")] = 0;
			if (line[0] == '#' || !fields(line, f))
				continue;
			int ok = 1;
			if (psc) {
				char a[64] = "", b[64] = "";
				for (int i = 0, j = 0; q[i] && j < 63; i++)
					if (q[i] != ' ') { a[j++] = q[i]; a[j] = 0; }
				for (int i = 0, j = 0; f[7][i] && j < 63; i++)
					if (f[7][i] != ' ') { b[j++] = f[7][i]; b[j] = 0; }
				ok = a[0] != 0 && strcmp(a, b) == 0;
			} else {
				char words[1024];
				snprintf(text, sizeof(text), "%s %s %s %s/%s", f[3], f[2], f[4], f[5], f[6]);
				lower(text);
				snprintf(words, sizeof(words), "%s", q);
				int any = 0;
				for (char *w = strtok(words, " ,"); w != NULL && ok; w = strtok(NULL, " ,")) {
					any = 1;
					ok = matches(text, w);
				}
				ok = ok && any;
			}
			if (!ok)
				continue;
			char rec[2048];
			int n = snprintf(rec, sizeof(rec), "%s%s,%s,%s,%s,%s,1,%s,%s,%s,,,%s,%s", count > 0 ? "|" : "",
					f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]);
			if (len + n + 1 > size) {
				size = (len + n + 1) * 2;
				out = realloc(out, size);
			}
			memcpy(out + len, rec, n + 1);
			len += n;
			count++;
		}
		fclose(file);
	}
	jstring res = (*env)->NewStringUTF(env, out);
	free(out);
	return res;
}

JNIEXPORT void JNICALL Java_org_velsatia_geoutil_GeoUtil_init(JNIEnv *env, jobject obj)
{
	onlyWords = 0;
	maxCount = 0;
}

JNIEXPORT jboolean JNICALL Java_org_velsatia_geoutil_GeoUtil_open(JNIEnv *env, jobject obj, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(placesPath, sizeof(placesPath), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	FILE *file = fopen(placesPath, "r");
	if (file == NULL)
		return JNI_FALSE;
	fclose(file);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_velsatia_geoutil_GeoUtil_setoptSearchOnlyWords(JNIEnv *env, jobject obj, jboolean enable)
{
	onlyWords = enable;
}

JNIEXPORT void JNICALL Java_org_velsatia_geoutil_GeoUtil_setoptMaxResultCount(JNIEnv *env, jobject obj, jint count)
{
	maxCount = count;
}

JNIEXPORT jstring JNICALL Java_org_velsatia_geoutil_GeoUtil_searchAnyB(JNIEnv *env, jobject obj, jbyteArray text)
{
	jsize n = (*env)->GetArrayLength(env, text);
	char *q = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, text, 0, n, (jbyte *) q);
	q[n] = 0;
	jstring res = search(env, q, 0);
	free(q);
	return res;
}

JNIEXPORT jstring JNICALL Java_org_velsatia_geoutil_GeoUtil_searchPSC(JNIEnv *env, jobject obj, jstring psc)
{
	const char *q = (*env)->GetStringUTFChars(env, psc, NULL);
	jstring res = search(env, q, 1);
	(*env)->ReleaseStringUTFChars(env, psc, q);
	return res;
}
