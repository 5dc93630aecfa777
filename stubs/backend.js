// Stand-in for the app's backend server, which cannot be had here. It serves the app's contract
// (health, beta login, assistant query, speech socket) on the small data in stubs/. Speech
// recognition is not rebuilt: the transcript is computed from the amount of audio received.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT) || 8787;
const load = (f) => JSON.parse(fs.readFileSync(path.join(__dirname, f), 'utf8'));
const CODES = new Set(load('invite-codes.json'));
const LISTINGS = load('listings.json');
const DISTRICTS = [...new Set(LISTINGS.map((l) => l.district))];
const SAMPLES = ['看看松原的租房信息', '想买二手冰箱，有哪些信息？', '空调制冷效果不好，想找人清洗', '洗衣机不排水，想尽快维修'];
const BYTES_PER_SECOND = 32000; // 16 kHz mono 16-bit PCM
const MINUTE = 60000, MAX_FAILURES = 5, MAX_QUERIES = 30, MAX_ASR_STARTS = 10, MAX_ASR_OPEN = 2;

const tokens = new Set();
const loginFailures = new Map(), queries = new Map(), asrStarts = new Map(), asrOpen = new Map();

// The key's timestamps of the last minute.
function recent(map, key) {
  const now = Date.now();
  const list = (map.get(key) || []).filter((t) => now - t < MINUTE);
  if (list.length) map.set(key, list); else map.delete(key);
  return list;
}
function note(map, key) { map.set(key, [...recent(map, key), Date.now()]); }

function bearer(req) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  return m && tokens.has(m[1]) ? m[1] : null;
}

function send(res, status, body) {
  if (body === undefined) { res.writeHead(status); return res.end(); }
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (c) => { body += c; if (body.length > 16384) req.destroy(new Error('too large')); });
    req.on('end', () => { try { resolve(Object(JSON.parse(body || '{}'))); } catch (e) { reject(e); } });
    req.on('error', reject);
  });
}

// A listing matches on its keywords or category; its district only adds to the reasons. If the
// query names nothing but a district, that district's listings are the results.
function search(query) {
  const named = DISTRICTS.filter((d) => query.includes(d));
  let found = LISTINGS.map((l) => {
    const topic = [...new Set([...l.kw, l.cat].filter((w) => query.includes(w)))];
    return { l, topic, reasons: named.includes(l.district) ? [...topic, l.district] : topic };
  });
  const topical = found.filter((f) => f.topic.length);
  found = topical.length ? topical : found.filter((f) => f.reasons.length);
  found.sort((a, b) => b.reasons.length - a.reasons.length || a.l.id.localeCompare(b.l.id));
  const missing = found.length ? named.find((d) => !found.some((f) => f.l.district === d)) : undefined;
  return {
    message: found.length ? `为你找到 ${found.length} 条松原本地信息。` : `暂未找到与"${query}"相关的松原本地信息，换个说法试试。`,
    area_notice: missing ? `暂无${missing}的匹配信息，以下为其他区域结果。` : null,
    items: found.map(({ l, reasons }) => ({
      external_id: l.id, title: l.title, category_name: l.cat, refreshed_at: l.at || null,
      source_label: l.source, verification_label: l.verified ? '已核实' : '未核实',
      match_reasons: reasons, result_kind: l.kind, price_label: l.price || null,
    })),
  };
}

async function handle(req, res) {
  const route = `${req.method} ${new URL(req.url, 'http://x').pathname}`;
  if (route === 'GET /health') return send(res, 200, { status: 'ok' });
  if (route === 'POST /beta/login') {
    const ip = req.socket.remoteAddress;
    if (recent(loginFailures, ip).length >= MAX_FAILURES) return send(res, 429, { message: '尝试次数过多，请稍后再试。' });
    const { code } = await readJson(req);
    if (typeof code !== 'string' || !CODES.has(code.trim())) {
      note(loginFailures, ip);
      return send(res, 401, { message: '邀请码无效。' });
    }
    const token = crypto.randomBytes(24).toString('hex');
    tokens.add(token);
    return send(res, 200, { access_token: token });
  }
  if (!['GET /beta/me', 'POST /beta/logout', 'POST /assistant/query'].includes(route)) return send(res, 404, { message: 'not found' });
  const token = bearer(req);
  if (!token) return send(res, 401, { message: '内测登录已失效，请重新输入邀请码。' });
  if (route === 'GET /beta/me') return send(res, 200, {});
  if (route === 'POST /beta/logout') { tokens.delete(token); return send(res, 204); }
  if (recent(queries, token).length >= MAX_QUERIES) return send(res, 429, { message: '查询过于频繁，请稍后再试。' });
  note(queries, token);
  const { query } = await readJson(req);
  const text = typeof query === 'string' ? query.trim() : '';
  if (!text || text.length > 1000) return send(res, 400, { message: '请输入 1 到 1000 字的问题。' });
  return send(res, 200, search(text));
}

const server = http.createServer((req, res) => {
  handle(req, res).catch(() => res.headersSent || send(res, 400, { message: '请求格式不正确。' }));
});

const wss = new WebSocketServer({ noServer: true, maxPayload: 1 << 20 });
function refuse(socket, status, text) {
  socket.on('error', () => {}).once('finish', () => socket.destroy());
  socket.end(`HTTP/1.1 ${status} ${text}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
}
server.on('upgrade', (req, socket, head) => {
  if (new URL(req.url, 'http://x').pathname !== '/asr/stream') return refuse(socket, 404, 'Not Found');
  const token = bearer(req);
  if (!token) return refuse(socket, 401, 'Unauthorized');
  if ((asrOpen.get(token) || 0) >= MAX_ASR_OPEN || recent(asrStarts, token).length >= MAX_ASR_STARTS) return refuse(socket, 429, 'Too Many Requests');
  note(asrStarts, token);
  wss.handleUpgrade(req, socket, head, (ws) => {
    asrOpen.set(token, (asrOpen.get(token) || 0) + 1);
    ws.on('close', () => { const n = asrOpen.get(token) - 1; if (n > 0) asrOpen.set(token, n); else asrOpen.delete(token); });
    let started = false, bytes = 0;
    const out = (m) => ws.send(JSON.stringify(m)), error = (message) => out({ type: 'error', message });
    ws.on('message', (data, isBinary) => {
      if (isBinary) return started ? void (bytes += data.length) : error('请先发送 start 消息。');
      let m;
      try { m = JSON.parse(data.toString('utf8')); } catch { return error('消息不是有效的 JSON。'); }
      if (m?.type === 'start') { started = true; bytes = 0; return out({ type: 'ready' }); }
      if (m?.type === 'stop') {
        if (!started || bytes === 0) return error('没有收到语音，请按住按钮说话。');
        started = false;
        out({ type: 'transcript', text: SAMPLES[Math.floor(bytes / BYTES_PER_SECOND) % SAMPLES.length], is_final: true });
        return out({ type: 'completed' });
      }
      return error('未知的消息类型。');
    });
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${PORT}/`));
