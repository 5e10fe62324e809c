// Stand-in for the FenbeZo backend: answers the socket.io events of the widget and the plugin
// from data.json, and serves the game icons. Usage: node server.js PORT
const fs = require("fs");
const http = require("http");
const path = require("path");
const { Server } = require("socket.io");

const port = Number(process.argv[2]);
const games = JSON.parse(fs.readFileSync(path.join(__dirname, "data.json"), "utf8"));
const base = `http://127.0.0.1:${port}`;

const server = http.createServer((req, res) => {
    const match = /^\/icons\/([\w-]+\.png)$/.exec(req.url);
    const file = match && path.join(__dirname, "icons", match[1]);
    if (!file || !fs.existsSync(file)) {
        res.writeHead(404).end();
        return;
    }
    res.writeHead(200, { "Content-Type": "image/png" });
    fs.createReadStream(file).pipe(res);
});

const io = new Server(server, { path: "/socketsio" });

io.on("connection", (socket) => {
    const { client, reason } = socket.handshake.query;
    // One line an event, so that a run can read what arrived.
    const log = (event, data) =>
        console.log(`${event} ${JSON.stringify(data)} client=${client} reason=${reason}`);

    socket.on("getUserGames", (data, ack) => {
        log("getUserGames", data);
        const list = games[data.user_id] || [];
        ack({
            games: list.map((g) => ({
                game: { icon: `${base}/icons/${g.icon}`, name: g.name, packagename: g.packagename },
            })),
        });
    });
    socket.on("widgetAdded", (data, ack) => {
        log("widgetAdded", data);
        ack({});
    });
    socket.on("gameOpened", (data, ack) => {
        log("gameOpened", data);
        ack({});
    });
});

server.listen(port, "127.0.0.1", () => console.log(`listening ${base}`));
