#!/usr/bin/env python3
# Stands in for the app's API server (and its image / download hosts), serving content.json beside it.
# Protocol: the request bean, as JSON, is POSTed to /<RequestClassSimpleName> (e.g. /SectionRequest);
# a 200 reply's body is the JSON of the response class (keys = bean property names); an unknown
# endpoint, tag or pin -> 404. GETs: /img/<name>.png?w=W&h=H&c=RRGGBB (solid PNG, w,h <= 400),
# /live/<pinid>.zip (preview.png + config.json), /apk/<version>.apk (a few bytes).
# URLs in replies are absolute, built from the request's Host header.
# Start: python3 api_server.py [port]   (default 8090, binds 127.0.0.1)
import json, os, re, secrets, struct, sys, threading, zipfile, zlib, io
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

D = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content.json'), encoding='utf-8'))
LIKES = {k: v[2] for k, v in D['pins'].items()}
DOWNS = {k: v[3] for k, v in D['pins'].items()}
PROMO_LOG = []
LOCK = threading.Lock()


def colour(name):
	return '%06x' % (zlib.crc32(name.encode()) & 0x9f9f9f | 0x404040)


def png(w, h, c):
	row = b'\0' + bytes.fromhex(c) * w
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def vnum(v):
	n = [int(x) for x in re.findall(r'\d+', v or '')]
	while n and n[-1] == 0:
		n.pop()
	return n


def page(items, key, req):
	# newest (largest id) first; max: ids < max; since: ids > since; limit: page size
	items = sorted(items, key=lambda i: int(key(i)), reverse=True)
	if req.get('max'):
		items = [i for i in items if int(key(i)) < int(req['max'])]
	if req.get('since'):
		items = [i for i in items if int(key(i)) > int(req['since'])]
	return items[:req.get('limit') or 50]


class Handler(BaseHTTPRequestHandler):
	def url(self, rel):
		return rel if rel.startswith('http') else 'http://%s/%s' % (self.headers.get('Host') or '127.0.0.1', rel)

	def img(self, name, w, h):
		return self.url('img/%s.png?w=%d&h=%d&c=%s' % (name, w, h, colour(name)))

	def pin(self, pid):
		w, h, _, _, desc = D['pins'][pid]
		c = colour('p' + pid)
		p = {'pinid': pid, 'thumbWidth': w, 'thumbHeight': h, 'likeCount': LIKES[pid], 'downCount': DOWNS[pid],
			'thumbUrl': self.url('img/p%st.png?w=%d&h=%d&c=%s' % (pid, w, h, c)),
			'previewUrl': self.url('img/p%sv.png?w=180&h=320&c=%s' % (pid, c)),
			'pictureUrl': self.url('img/p%s.png?w=225&h=400&c=%s' % (pid, c))}
		if desc:
			p['description'] = desc
		for k, v in D['pinExtra'].get(pid, {}).items():
			p[k] = {'resouce': self.url('live/%s.zip' % pid)} if k == 'live' else self.url(v) if k == 'promotionUrl' else v
		return p

	def pins(self, ids, req):
		return {'pins': [self.pin(i) for i in page([str(i) for i in ids], str, req)]}

	def section(self, r):
		tag = r.get('tag')
		if tag == 'series':
			return {'series': [{'seriId': s[0], 'title': s[2] + ' ' + s[1], 'pins': [self.pin(str(i)) for i in s[3]]}
				for s in page(D['series'], lambda s: s[0], r)]}
		if tag in ('home-head', 'home-body'):
			return self.pins(D[tag], r)
		for t, lst, f in (('category', 'categorys', 'categoryId'), ('topic', 'topics', 'topicId')):
			if tag == t and r.get(f):
				return next((self.pins(x[-1], r) for x in D[lst] if x[0] == r[f]), None)
		if tag == 'category':
			return {'categorys': [{'categoryId': x[0], 'title': x[1], 'thumbUrl': self.img('c' + x[0], 240, 160)}
				for x in page(D['categorys'], lambda x: x[0], r)]}
		if tag == 'topic':
			return {'topics': [{'topicId': x[0], 'title': x[1], 'desc': x[2], 'thumbUrl': self.img('tp' + x[0], 360, 160)}
				for x in page(D['topics'], lambda x: x[0], r)]}

	def count(self, r, counts, field):
		pid = r.get('pinid')
		if pid in counts:
			with LOCK:
				counts[pid] += 1
				return {'pinid': pid, field: counts[pid]}

	def api(self, ep, r):
		if ep == 'SectionRequest':  # an empty page is left out (null on the client): the end of the list
			resp = self.section(r)
			return resp if resp is None else {k: v for k, v in resp.items() if v != []}
		if ep == 'SessionRequest':
			return {'session': secrets.token_hex(16)}
		if ep == 'UpdateRequest':
			u = D['update']
			return {'newer': vnum(u['version']) > vnum(r.get('version')), 'version': u['version'], 'desc': u['desc'],
				'url': self.url('apk/%s.apk' % u['version'])}
		if ep == 'PromotionListRequest':
			return {'promotions': [{'appName': n, 'promotionUrl': self.url(u), 'pictureUrl': self.img('a' + n, 96, 96)}
				for n, u in D['promotions']]}
		if ep == 'PromotionLogRequest':
			with LOCK:
				PROMO_LOG.append(r.get('promotionUrl'))
			return {'ok': True}
		if ep == 'LikeRequest':
			return self.count(r, LIKES, 'likeCount')
		if ep == 'DownCountRequest':
			return self.count(r, DOWNS, 'downCount')

	def log_message(self, fmt, *args):  # quiet: the app's output matters
		pass

	def reply(self, body, ctype):
		if body is None:
			self.send_error(404)
			return
		self.send_response(200)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		try:
			r = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
			resp = self.api(urlsplit(self.path).path.strip('/'), r)
		except (ValueError, TypeError, AttributeError):
			self.send_error(400)
			return
		self.reply(None if resp is None else json.dumps(resp, ensure_ascii=False, separators=(',', ':')).encode(), 'application/json; charset=utf-8')

	def do_GET(self):
		u = urlsplit(self.path)
		q = {k: v[0] for k, v in parse_qs(u.query).items()}
		m = re.fullmatch(r'/(img|live|apk)/([^/]+)\.(png|zip|apk)', u.path)
		kind, name = m.groups()[:2] if m else (None, None)
		if kind == 'img':
			try:
				w, h = (max(1, min(400, int(q.get(k, 100)))) for k in 'wh')
				self.reply(png(w, h, q.get('c', '888888')), 'image/png')
			except ValueError:
				self.send_error(400)
		elif kind == 'live' and 'live' in D['pinExtra'].get(name, {}):
			buf = io.BytesIO()
			with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
				z.writestr('preview.png', png(180, 320, colour('p' + name)))
				z.writestr('config.json', json.dumps({'pinid': name, 'description': D['pins'][name][4], 'image': 'preview.png'}))
			self.reply(buf.getvalue(), 'application/zip')
		elif kind == 'apk':
			self.reply(('APK stand-in %s\n' % name).encode(), 'application/vnd.android.package-archive')
		else:
			self.send_error(404)


if __name__ == '__main__':
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
	srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	print('api server ready on http://127.0.0.1:%d/' % port, flush=True)
	srv.serve_forever()
