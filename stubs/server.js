// Stand-in for the chat server that the app talks to (the product's own server cannot be had here).
// A small working replacement, written from what ApiClient and ChatRepository call: REST under /api
// and Socket.IO events, data in memory, seeded with a few users and channels. It listens on
// 127.0.0.1 at the port in PORT (3000 by default; 0 picks a free one) and prints
// "listening on 127.0.0.1:<port>" once it is ready.
'use strict';

const crypto = require('crypto');
const http = require('http');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const users = [
    { id: 'u1', username: 'ivanova', password: 'anna2024', displayName: 'Анна Иванова', role: 'admin' },
    { id: 'u2', username: 'petrov', password: 'petr2024', displayName: 'Пётр Петров', role: 'member' },
    { id: 'u3', username: 'sidorova', password: 'maria2024', displayName: 'Мария Сидорова', role: 'member' },
];
const channels = [
    { id: 'c1', name: 'Общий', topic: 'Новости и объявления', description: '', isPrivate: false, kind: 'channel', members: ['u1', 'u2', 'u3'] },
    { id: 'c2', name: 'Методисты', topic: '', description: 'Методический отдел', isPrivate: false, kind: 'channel', members: ['u1', 'u2', 'u3'] },
    { id: 'c3', name: 'Руководство', topic: '', description: '', isPrivate: true, kind: 'channel', members: ['u1', 'u2'] },
];
const messages = [];
const files = new Map();
const tokens = new Map();
let nextId = 1;

function newId(prefix) {
    return `${prefix}${nextId++}`;
}

function publicUser(user) {
    const { password, ...rest } = user;
    return rest;
}

function userById(id) {
    return users.find((u) => u.id === id);
}

function channelFor(channel, userId) {
    const json = {
        id: channel.id,
        name: channel.name,
        topic: channel.topic,
        description: channel.description,
        isPrivate: channel.isPrivate,
        memberCount: channel.members.length,
        messageCount: messages.filter((m) => m.channelId === channel.id).length,
        kind: channel.kind,
    };
    if (channel.kind === 'direct') {
        json.peer = publicUser(userById(channel.members.find((id) => id !== userId) || userId));
    }
    return json;
}

function channelsOf(userId) {
    return channels.filter((c) => c.members.includes(userId)).map((c) => channelFor(c, userId));
}

function addMessage(channelId, sender, fields) {
    const message = {
        id: newId('m'),
        channelId,
        type: 'text',
        text: '',
        senderId: sender.id,
        senderName: sender.displayName,
        timestamp: new Date().toISOString(),
        ...fields,
    };
    messages.push(message);
    return message;
}

addMessage('c1', users[0], { text: 'Добро пожаловать в общий чат!' });
addMessage('c1', users[1], { text: 'Спасибо, всем привет.' });

const app = express();
app.use(express.json());

function auth(req, res, next) {
    const header = req.get('Authorization') || '';
    const token = header.startsWith('Bearer ') ? header.slice(7) : req.query.token;
    const user = userById(tokens.get(token));
    if (!user) return res.status(401).json({ error: 'Сессия недействительна, войдите заново' });
    req.user = user;
    next();
}

// The channel of channelId if userId belongs to it; otherwise the error's status and text.
function channelAccess(channelId, userId) {
    const channel = channels.find((c) => c.id === channelId);
    if (!channel) return { status: 404, error: 'Беседа не найдена' };
    if (!channel.members.includes(userId)) return { status: 403, error: 'Нет доступа к беседе' };
    return { channel };
}

// Finds the channel of :id or the body's channelId that the user belongs to, or answers an error.
function memberChannel(req, res, channelId) {
    const { channel, status, error } = channelAccess(channelId, req.user.id);
    if (!channel) res.status(status).json({ error });
    return channel;
}

app.post('/api/auth/login', (req, res) => {
    const { username, password } = req.body || {};
    const user = users.find((u) => u.username === username);
    if (!user || user.password !== password) {
        return res.status(401).json({ error: 'Неверный логин или пароль' });
    }
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.id);
    res.json({ token, user: publicUser(user) });
});

app.get('/api/auth/me', auth, (req, res) => res.json({ user: publicUser(req.user) }));

app.get('/api/channels', auth, (req, res) => res.json({ channels: channelsOf(req.user.id) }));

app.get('/api/channels/:id/messages', auth, (req, res) => {
    const channel = memberChannel(req, res, req.params.id);
    if (!channel) return;
    const limit = Math.max(1, parseInt(req.query.limit, 10) || 100);
    res.json({ messages: messages.filter((m) => m.channelId === channel.id).slice(-limit) });
});

app.get('/api/users', auth, (req, res) => res.json({ users: users.map(publicUser) }));

app.post('/api/direct', auth, (req, res) => {
    const peer = userById((req.body || {}).userId);
    if (!peer) return res.status(404).json({ error: 'Пользователь не найден' });
    if (peer.id === req.user.id) return res.status(400).json({ error: 'Нельзя начать чат с собой' });
    let channel = channels.find((c) => c.kind === 'direct' &&
        c.members.includes(req.user.id) && c.members.includes(peer.id));
    if (!channel) {
        channel = { id: newId('d'), name: '', topic: '', description: '', isPrivate: true, kind: 'direct', members: [req.user.id, peer.id] };
        channels.push(channel);
    }
    res.json({ channel: channelFor(channel, req.user.id) });
});

const upload = multer({ storage: multer.memoryStorage() });
app.post('/api/upload', auth, upload.single('file'), (req, res) => {
    const channel = memberChannel(req, res, (req.body || {}).channelId);
    if (!channel) return;
    if (!req.file) return res.status(400).json({ error: 'Файл не передан' });
    const file = {
        id: newId('f'),
        // multer reads the name's bytes as latin1; the app sends UTF-8.
        originalName: Buffer.from(req.file.originalname, 'latin1').toString('utf8'),
        size: req.file.size,
        mime: req.file.mimetype || 'application/octet-stream',
        channelId: channel.id,
        bytes: req.file.buffer,
    };
    files.set(file.id, file);
    res.json({ file: { id: file.id, originalName: file.originalName, size: file.size, mime: file.mime } });
});

app.get('/api/files/:id', auth, (req, res) => {
    const file = files.get(req.params.id);
    if (!file) return res.status(404).json({ error: 'Файл не найден' });
    if (!memberChannel(req, res, file.channelId)) return;
    res.type(file.mime).send(file.bytes);
});

const server = http.createServer(app);
const io = new Server(server);

function toMembers(channel, event, payload, exceptUserId) {
    for (const id of channel.members) {
        if (id !== exceptUserId) io.to(`user:${id}`).emit(event, payload);
    }
}

io.use((socket, next) => {
    const user = userById(tokens.get(socket.handshake.query.token));
    if (!user) return next(new Error('unauthorized'));
    socket.data.user = user;
    next();
});

io.on('connection', (socket) => {
    const user = socket.data.user;
    socket.join(`user:${user.id}`);
    socket.emit('channels:list', { channels: channelsOf(user.id) });

    const fail = (message) => socket.emit('error', { message });
    const channelOf = (payload) => {
        const { channel, error } = channelAccess((payload || {}).channelId, user.id);
        if (!channel) fail(error);
        return channel;
    };
    const ownMessage = (payload) => {
        const message = messages.find((m) => m.id === (payload || {}).messageId);
        if (!message) return fail('Сообщение не найдено'), null;
        if (message.senderId !== user.id) return fail('Можно менять только свои сообщения'), null;
        return message;
    };

    socket.on('channel:join', (payload) => {
        const channel = channelOf(payload);
        if (!channel) return;
        socket.emit('channel:state', {
            channel: channelFor(channel, user.id),
            messages: messages.filter((m) => m.channelId === channel.id).slice(-100),
        });
    });

    socket.on('message:send', (payload) => {
        const channel = channelOf(payload);
        const text = String((payload || {}).text || '').trim();
        if (!channel || !text) return;
        toMembers(channel, 'message:new', addMessage(channel.id, user, { text }));
    });

    socket.on('file:shared', (payload) => {
        const channel = channelOf(payload);
        if (!channel) return;
        const file = files.get(payload.fileId);
        if (!file || file.channelId !== channel.id) return fail('Файл не найден');
        toMembers(channel, 'message:new', addMessage(channel.id, user, {
            type: 'file', fileId: file.id, originalName: file.originalName, size: file.size, mime: file.mime,
        }));
    });

    socket.on('typing', (payload) => {
        const channel = channelOf(payload);
        if (!channel) return;
        toMembers(channel, 'typing', {
            channelId: channel.id, displayName: user.displayName, isTyping: Boolean(payload.isTyping),
        }, user.id);
    });

    socket.on('message:edit', (payload) => {
        const message = ownMessage(payload);
        const text = String((payload || {}).text || '').trim();
        if (!message || !text) return;
        message.text = text;
        toMembers(channels.find((c) => c.id === message.channelId), 'message:edited', message);
    });

    socket.on('message:delete', (payload) => {
        const message = ownMessage(payload);
        if (!message) return;
        messages.splice(messages.indexOf(message), 1);
        toMembers(channels.find((c) => c.id === message.channelId), 'message:deleted',
            { messageId: message.id, channelId: message.channelId });
    });
});

server.listen(Number(process.env.PORT || 3000), '127.0.0.1', () => {
    console.log(`listening on 127.0.0.1:${server.address().port}`);
});
