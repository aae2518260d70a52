"use strict";
// The page's side of the app's file channel: requests go out as JSON with an id, and each reply
// echoes it with a status of "ok", "cancel" or "error".
const editor = document.getElementById("editor");
const fileName = document.getElementById("fileName");
const message = document.getElementById("message");
const waiting = new Map();
let port = null;
let counter = 0;
let linked = JSON.parse(localStorage.getItem("file") || "null");

function say(text) {
	message.textContent = text;
}

async function run(action) {
	try {
		say("");
		await action();
	} catch (error) {
		say(error.message);
	}
}

function keepDraft() {
	try {
		localStorage.setItem("draft", editor.innerHTML);
		localStorage.setItem("file", JSON.stringify(linked));
	} catch (error) {
		say("Szkic jest za duży, by go zachować.");
	}
}

function showFile(file) {
	linked = file || null;
	fileName.textContent = linked ? linked.name : "Nowa notatka";
	keepDraft();
}

function request(op, fields = {}) {
	if (!port) return Promise.reject(new Error("Brak połączenia z aplikacją."));
	const id = String(++counter);
	return new Promise((resolve, reject) => {
		waiting.set(id, { resolve, reject });
		port.postMessage(JSON.stringify({ id, op, ...fields }));
	});
}

function receive(event) {
	const reply = JSON.parse(event.data);
	const pending = waiting.get(reply.id);
	if (!pending) return;
	waiting.delete(reply.id);
	if (reply.status === "error") pending.reject(new Error(reply.message));
	else pending.resolve(reply);
}

function encode(bytes) {
	let binary = "";
	for (let i = 0; i < bytes.length; i += 0x8000) {
		binary += String.fromCharCode(...bytes.subarray(i, i + 0x8000));
	}
	return btoa(binary);
}

function decode(base64) {
	return Uint8Array.from(atob(base64), (c) => c.charCodeAt(0));
}

function textBytes() {
	return encode(new TextEncoder().encode(editor.innerText));
}

function insert(reply) {
	editor.focus();
	if (reply.text !== undefined) {
		document.execCommand("insertText", false, reply.text);
	} else if (reply.mime && reply.mime.startsWith("image/")) {
		document.execCommand("insertImage", false, "data:" + reply.mime + ";base64," + reply.bytes);
	} else {
		document.execCommand("insertText", false, new TextDecoder().decode(decode(reply.bytes)));
	}
}

async function load(opening) {
	const opened = await opening;
	if (opened.status !== "ok") return;
	const attached = await request("attach", { fileId: opened.file.id });
	editor.textContent = new TextDecoder().decode(decode(attached.bytes ?? opened.bytes));
	showFile(attached.file);
}

async function saveAs(format) {
	const name = linked ? linked.name : "Notatka.txt";
	const fields = { name, bytes: textBytes() };
	if (format) Object.assign(fields, { format, name: name.replace(/\.[^.]*$/, "") });
	const reply = await request("saveAs", fields);
	if (reply.status !== "ok") return;
	showFile(reply.file);
	say("Zapisano.");
}

async function save() {
	if (!linked) return saveAs();
	showFile((await request("save", { fileId: linked.id, bytes: textBytes() })).file);
	say("Zapisano.");
}

// fromMenu is true after the app's "Wklej ze schowka" item opened the clipboard window.
async function pasteContent(fromMenu) {
	const reply = await request("clipboard");
	if (reply.status === "ok") insert(reply);
}

async function importFile() {
	const reply = await request("import");
	if (reply.status === "ok") insert(reply);
}

// The note as a picture: its lines of text and its pictures, top to bottom.
async function drawNote() {
	const width = 1080;
	const pad = 40;
	const lineHeight = 44;
	const parts = [];
	let line = "";
	const endLine = () => {
		parts.push({ text: line });
		line = "";
	};
	const walk = (node) => {
		for (const child of node.childNodes) {
			if (child.nodeType === Node.TEXT_NODE) {
				const pieces = child.textContent.split("\n");
				pieces.forEach((piece, index) => {
					if (index > 0) endLine();
					line += piece;
				});
			} else if (child.nodeName === "BR") {
				endLine();
			} else if (child.nodeName === "IMG") {
				if (line) endLine();
				parts.push({ image: child });
			} else {
				const block = /^(DIV|P)$/.test(child.nodeName);
				if (block && line) endLine();
				walk(child);
				if (block && line) endLine();
			}
		}
	};
	walk(editor);
	if (line) endLine();
	const canvas = document.createElement("canvas");
	const context = canvas.getContext("2d");
	context.font = "32px sans-serif";
	const rows = [];
	for (const part of parts) {
		if (part.image) {
			await part.image.decode().catch(() => {});
			const scale = Math.min(1, (width - 2 * pad) / (part.image.naturalWidth || 1));
			rows.push({ image: part.image, height: part.image.naturalHeight * scale, scale });
			continue;
		}
		let current = "";
		for (const word of part.text.split(/(\s+)/)) {
			if (current && context.measureText(current + word).width > width - 2 * pad) {
				rows.push({ text: current, height: lineHeight });
				current = word.trimStart();
			} else {
				current += word;
			}
		}
		rows.push({ text: current, height: lineHeight });
	}
	canvas.width = width;
	canvas.height = Math.max(lineHeight, rows.reduce((sum, row) => sum + row.height, 0)) + 2 * pad;
	context.fillStyle = "#fff";
	context.fillRect(0, 0, canvas.width, canvas.height);
	context.fillStyle = "#1c231f";
	context.font = "32px sans-serif";
	context.textBaseline = "top";
	let y = pad;
	for (const row of rows) {
		if (row.image) {
			context.drawImage(row.image, pad, y, row.image.naturalWidth * row.scale, row.height);
		} else {
			context.fillText(row.text, pad, y);
		}
		y += row.height;
	}
	return canvas.toDataURL("image/png").split(",")[1];
}

async function exportPng() {
	const reply = await request("exportPng", { bytes: await drawNote() });
	if (reply.status === "ok") say("Zapisano obraz.");
}

const actions = {
	open: () => load(request("open")),
	save,
	saveAs: () => saveAs(),
	saveWord: () => saveAs("docx"),
	importFile,
	paste: () => pasteContent(false),
	exportPng,
	print: () => request("print", { name: linked ? linked.name : "Notatka" }),
	detach: async () => showFile((await request("detach")).file),
	exit: async () => port && port.postMessage(JSON.stringify({ id: String(++counter), op: "exit" })),
};
for (const [id, action] of Object.entries(actions)) {
	document.getElementById(id).addEventListener("click", () => run(action));
}

editor.innerHTML = localStorage.getItem("draft") || "";
editor.addEventListener("input", keepDraft);
showFile(linked);

window.addEventListener("message", (event) => {
	if (event.data !== "notatnik-files-v1" || !event.ports[0]) return;
	port = event.ports[0];
	port.onmessage = receive;
	run(async () => {
		showFile((await request("state")).file);
		if (new URLSearchParams(location.search).get("selected") === "1") await load(request("openSelected"));
	});
});
